/*
 * Keeps values of type T, looked up and replaced by string id.
 */
package com.zenbenex.multiradio.pageloading;

public interface Store<T> {
    T get(String id);

    void put(String id, T value);
}
