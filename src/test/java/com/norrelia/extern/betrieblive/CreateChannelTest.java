/*
 * Drives the notifications plugin end to end. Each test starts MainActivity under Robolectric,
 * performs the prompt handshake that cordova.js uses to get the bridge secret, then calls the
 * native bridge's exec with JSON arguments. Assertions check both the reply text the bridge
 * returns and the NotificationChannel that the system NotificationManager ends up holding. Setup
 * must finish before any exec call, since every call passes the secret read there.
 */
package com.norrelia.extern.betrieblive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/** The page's calls, played through the started app and Cordova's bridge as cordova.js makes them. */
@RunWith(RobolectricTestRunner.class)
public class CreateChannelTest {
    private MainActivity activity;
    private ExposedJsApi bridge;
    /**
     * Bridge secret returned by the gap_init prompt; exec calls must pass it back for the bridge
     * to accept them.
     */
    private int secret;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(100);
        ShadowWebView shadow = Shadows.shadowOf(webView);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // Plays the prompt cordova.js sends at startup, so Cordova hands back the bridge secret as
        // the prompt's result.
        shadow.getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
    }

    /**
     * Every call targets the notifications service with callback id cb1, so the expected replies
     * below all contain cb1.
     */
    private String exec(String action, String argsJson) throws Exception {
        return bridge.exec(secret, "notifications", action, "cb1", argsJson);
    }

    /**
     * Reads the channel back from the system manager rather than the plugin, so the tests see what
     * Android actually stored.
     */
    private NotificationChannel channel(String id) {
        return activity.getSystemService(NotificationManager.class).getNotificationChannel(id);
    }

    @Test
    public void pageCreatesChannelThroughBridge() throws Exception {
        // Importance 4 matches IMPORTANCE_HIGH, and the description becomes the channel name.
        assertEquals("24 S01 cb1 screated channel",
            exec("createChannel", "[{\"id\":\"news\",\"description\":\"News\",\"importance\":4}]"));
        NotificationChannel channel = channel("news");
        assertEquals("News", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test
    public void badCallsGoToTheErrorCallback() throws Exception {
        // A missing id and an empty argument array both end in a JSONException reply rather than a
        // thrown error.
        assertTrue(exec("createChannel", "[{\"description\":\"News\"}]").contains("F09 cb1 serror: org.json.JSONException"));
        assertTrue(exec("createChannel", "[]").contains("F09 cb1 serror: org.json.JSONException"));
        assertTrue(exec("deleteChannel", "[{\"id\":\"news\"}]").endsWith("F07 cb1 sInvalid action"));
        // None of the failed calls may leave a channel behind.
        assertTrue(activity.getSystemService(NotificationManager.class).getNotificationChannels().isEmpty());
    }

    @Test
    public void soundIsRingtoneDefaultOrRawResource() throws Exception {
        // "ringtone" selects the default ringtone, no sound selects the default notification
        // sound, and any other name is resolved as a raw resource of this package.
        exec("createChannel", "[{\"id\":\"ring\",\"sound\":\"ringtone\"}]");
        exec("createChannel", "[{\"id\":\"plain\"}]");
        exec("createChannel", "[{\"id\":\"own\",\"sound\":\"bl_notification_sound\"}]");
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI, channel("ring").getSound());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel("plain").getSound());
        assertEquals(Uri.parse("android.resource://com.norrelia.extern.betrieblive/raw/bl_notification_sound"),
            channel("own").getSound());
    }

    @Test
    public void vibrationIsPatternOrSwitch() throws Exception {
        // The non-numeric entry "x" is stored as 0 in the pattern.
        exec("createChannel", "[{\"id\":\"pattern\",\"vibration\":[0,100,\"x\",300]}]");
        exec("createChannel", "[{\"id\":\"still\",\"vibration\":false}]");
        assertArrayEquals(new long[] {0, 100, 0, 300}, channel("pattern").getVibrationPattern());
        assertFalse(channel("still").shouldVibrate());
        assertNull(channel("still").getVibrationPattern());
    }

    @Test
    public void lightColorOnlyWhenGiven() throws Exception {
        // -65536 as a signed int is 0xFFFF0000, so the stored color matches the hex constant
        // asserted below.
        exec("createChannel", "[{\"id\":\"red\",\"lightColor\":-65536}]");
        exec("createChannel", "[{\"id\":\"plain\"}]");
        assertEquals(0xFFFF0000, channel("red").getLightColor());
        // Without lightColor the channel keeps its default value of 0.
        assertEquals(0, channel("plain").getLightColor());
    }
}
