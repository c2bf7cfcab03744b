/*
 * StreamService variant that reads its URL and title from the podcast currently selected on the
 * application object, anew on each call. Its notification button targets the podcast player
 * receiver.
 */
package com.quarotor.branded.service;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

/**
 * PodcastService
 * <p/>
 * StreamService for the podcast selected in BrandedApplication
 */
public class PodcastService extends StreamService {

    @Override
    protected String getStreamUrl() {
        return BrandedApplication.getContext().getSelectedPodcast().getAudioUrl();
    }

    @Override
    protected String getStreamTitle() {
        return BrandedApplication.getContext().getSelectedPodcast().getTitle();
    }

    @Override
    protected Class<?> getReceiver() {
        return NotificationPodcastPlayerBroadcastReceiver.class;
    }
}
