/*
 * Cordova plugin that lets JavaScript create an Android notification channel from a JSON options
 * object. execute sends only the "createChannel" action to createChannel. On Android O and later,
 * createChannel reads id, description, importance, light color, lock-screen visibility, badge,
 * sound and vibration from the options, builds a NotificationChannel and registers it with the
 * system NotificationManager. Below Android O no channel is made but the call still succeeds, so
 * scripts can call it on any version.
 */
package info.syrelia.betrieblive.notifications;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class notifications extends CordovaPlugin {
    /**
     * Keys read from the options object, which is the first element of the args array.
     */
    private static final String CHANNEL_ID = "id";
    private static final String CHANNEL_DESCRIPTION = "description";
    private static final String CHANNEL_IMPORTANCE = "importance";
    private static final String CHANNEL_LIGHT_COLOR = "lightColor";
    private static final String CHANNEL_VIBRATION = "vibration";
    private static final String VISIBILITY = "visibility";
    private static final String BADGE = "badge";
    private static final String SOUND_DEFAULT = "default";
    private static final String SOUND_RINGTONE = "ringtone";
    private static final String SOUND = "sound";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("createChannel")) {
            // Any exception, including a missing "id" key, goes to the callback's error, and true
            // is still returned because the action was recognised.
            try {
                this.createChannel(args.getJSONObject(0), callbackContext);
            } catch (Exception ex) {
                callbackContext.error("error: " + ex);
            }
            return true;
        }

        // Returning false tells Cordova that this plugin does not handle the action.
        return false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Context getApplicationContext() {
        return cordova.getActivity().getApplicationContext();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(JSONObject options, CallbackContext callbackContext) throws JSONException {
        // Channels exist only from API 26, so older devices get a success reply and nothing is
        // created.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

            String packageName = getApplicationContext().getPackageName();
            // getString throws if "id" is absent. Description defaults to an empty string and
            // importance to IMPORTANCE_DEFAULT.
            NotificationChannel notificationChannel = new NotificationChannel(
                options.getString(CHANNEL_ID),
                options.optString(CHANNEL_DESCRIPTION, ""),
                options.optInt(CHANNEL_IMPORTANCE, NotificationManager.IMPORTANCE_DEFAULT)
            );
            // -1 stands for an absent key, and in that case the channel's own light color is left
            // in place.
            int lightColor = options.optInt(CHANNEL_LIGHT_COLOR, -1);
            if (lightColor != -1) {
                notificationChannel.setLightColor(lightColor);
            }
            notificationChannel.setLockscreenVisibility(options.optInt(VISIBILITY, Notification.VISIBILITY_PUBLIC));
            notificationChannel.setShowBadge(options.optBoolean(BADGE, true));

            // Sound
            String sound = options.optString(SOUND, SOUND_DEFAULT);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();

            if (SOUND_RINGTONE.equals(sound)) {
                notificationChannel.setSound(
                    Settings.System.DEFAULT_RINGTONE_URI,
                    audioAttributes
                );
            } else if (sound == null || sound.contentEquals(SOUND_DEFAULT)) {
                notificationChannel.setSound(
                    Settings.System.DEFAULT_NOTIFICATION_URI,
                    audioAttributes
                );
            } else {
                notificationChannel.setSound(
                    Uri.parse("android.resource://" + packageName + "/raw/" + sound),
                    audioAttributes
                );
            }

            // Vibration
            JSONArray vibrationPattern = options.optJSONArray(CHANNEL_VIBRATION);
            
            // An array is read as a pattern of durations, so [0, 250, 100] becomes {0, 250, 100},
            // and entries that are not numbers become 0. Any other value under the same key is
            // read as a boolean that turns vibration on or off, and vibration is on by default.
            if (vibrationPattern != null) {
                int vibrationPatternLength = vibrationPattern.length();
                long vibrationPatternLong[] = new long[vibrationPatternLength];
                for (int i = 0; i < vibrationPatternLength; i++) {
                    vibrationPatternLong[i] = vibrationPattern.optLong(i);
                }
                notificationChannel.setVibrationPattern(vibrationPatternLong);
            } else {
                notificationChannel.enableVibration(
                    options.optBoolean(CHANNEL_VIBRATION, true)
                );
            }
            // The channel is registered last so that every setting above is part of it.
            notificationManager.createNotificationChannel(notificationChannel);
            callbackContext.success("created channel");
        } else {
            callbackContext.success("no need for channel");
        }
    }
}
