package com.zenbenex.multiradio.domain;

/**
 * An image request under way; once cancelled, its listener is not answered.
 */
public class ProviderRequest {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
