/*
 * Supplies the Cast framework with its options: a media notification with play/pause toggle and
 * stop-casting actions, an expanded controller, a fixed receiver application ID and an image
 * picker for artwork. getCastOptions builds the notification options first, nests them in the
 * media options, then wraps those in the returned CastOptions. The app name is read from the
 * IptvApplication behind the given context, so that context's application must be an
 * IptvApplication or the cast throws ClassCastException.
 */
package ru.bellevio.android.iptv.common.chromecast;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;

import free.shams.tv.R;

import java.util.Arrays;
import java.util.List;

import ru.bellevio.android.iptv.common.IptvApplication;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        IptvApplication application = (IptvApplication) context.getApplicationContext();
        String appName = application.getAppInfo().getName().toString();

        // The int array picks which entries of the action list appear in the compact notification;
        // {0, 1} shows both the toggle and the stop action there.
        NotificationOptions notificationOptions =
                new NotificationOptions.Builder()
                        .setActions(
                                Arrays.asList(
                                        "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                                        "com.google.android.gms.cast.framework.action.STOP_CASTING"),
                                new int[] {0, 1})
                        .setTargetActivityClassName(appName)
                        .setPauseDrawableResId(R.drawable.cast_ic_notification_pause)
                        .build();

        CastMediaOptions mediaOptions =
                new CastMediaOptions.Builder()
                        .setImagePicker(new CastImagePicker())
                        .setNotificationOptions(notificationOptions)
                        .setExpandedControllerActivityClassName(appName)
                        .build();

        return new CastOptions.Builder()
                .setReceiverApplicationId("CC1AD845")
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List getAdditionalSessionProviders(Context context) {
        // Returns null, so no additional session providers are supplied.
        return null;
    }

    /**
     * Chooses which metadata image the Cast UI shows for a given kind of image hint.
     */
    private static class CastImagePicker extends ImagePicker {
        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, @NonNull ImageHints imageHints) {
            // Missing metadata or metadata without images gives no artwork at all.
            if (mediaMetadata == null || !mediaMetadata.hasImages()) {
                return null;
            }

            List<WebImage> images = mediaMetadata.getImages();
            // With a single image, or a hint type of 0, the first image is used; otherwise the
            // second, e.g. two images and hint type 2 give images.get(1).
            if (images.size() == 1 || imageHints.getType() == 0) {
                return images.get(0);
            } else {
                return images.get(1);
            }
        }
    }

}
