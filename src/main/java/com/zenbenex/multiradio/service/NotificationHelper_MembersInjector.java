/*
 * Fills a NotificationHelper's public imageProvider field from a Provider each time injectMembers
 * runs; create is a static factory that builds the same injector.
 */
package com.zenbenex.multiradio.service;

import com.zenbenex.multiradio.domain.ImageProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NotificationHelper_MembersInjector
    implements MembersInjector<NotificationHelper> {
  private final Provider<ImageProvider> imageProviderProvider;

  public NotificationHelper_MembersInjector(Provider<ImageProvider> imageProviderProvider) {
    assert imageProviderProvider != null;
    this.imageProviderProvider = imageProviderProvider;
  }

  public static MembersInjector<NotificationHelper> create(
      Provider<ImageProvider> imageProviderProvider) {
    return new NotificationHelper_MembersInjector(imageProviderProvider);
  }

  @Override
  public void injectMembers(NotificationHelper instance) {
    // A null target is rejected before the provider is asked for anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked again on every injection, so whether helpers share one ImageProvider
    // depends on the provider.
    instance.imageProvider = imageProviderProvider.get();
  }
}
