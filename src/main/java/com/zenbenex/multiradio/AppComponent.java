package com.zenbenex.multiradio;

import com.zenbenex.multiradio.domain.ImageProvider;
import com.zenbenex.multiradio.service.NotificationHelper;
import com.zenbenex.multiradio.service.NotificationHelper_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.InstanceFactory;

import javax.inject.Provider;

/**
 * The app's component, joined by hand as no annotation processor runs: it provides the app's one
 * ImageProvider and injects it into NotificationHelper through its members injector.
 */
public class AppComponent {
    private final Provider<ImageProvider> imageProviderProvider;
    private final MembersInjector<NotificationHelper> notificationHelperMembersInjector;

    public AppComponent(ImageProvider imageProvider) {
        imageProviderProvider = InstanceFactory.create(imageProvider);
        notificationHelperMembersInjector = NotificationHelper_MembersInjector.create(imageProviderProvider);
    }

    public ImageProvider getImageProvider() {
        return imageProviderProvider.get();
    }

    public void inject(NotificationHelper notificationHelper) {
        notificationHelperMembersInjector.injectMembers(notificationHelper);
    }
}
