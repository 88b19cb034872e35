/*
 * Drives MainActivity under Robolectric and checks what it writes to the MyPref preferences, to
 * NotifySettings and to its own views, and which system screens it opens. setUp fixes the starting
 * state: no listener enabled, no forced ad failures, and media info for every asset. tearDown
 * restores NotifySettings' defaults because those statics outlive a test case. Among the helpers,
 * start builds and resumes a fresh activity, click also drains the main looper, and image returns
 * the drawable resource a view was set from.
 */
package message.ge.ios;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The activity is expected to start this action for a result with request code 95635.
     */
    static final String LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    /**
     * Set as the device's notification sound, so tests can check that the activity saves it under
     * ring_device and later restores it.
     */
    static final Uri SYSTEM_SOUND = Uri.parse("content://media/internal/audio/media/7");

    Application app;
    SharedPreferences prefs;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        MobileAds.failNextLoads(0);
        // No listener enabled, as the system writes it: NotificationManagerCompat keeps the last
        // list it read while the setting is unset.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        // The host's part: the player learns the assets' media info, keyed by their offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source reports media info, so the shadow player accepts any asset the activity
        // plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown() {
        // loaded false makes the next ntfservice created reload its settings from prefs.
        NotifySettings.loaded = false;
        NotifySettings.showImage = NotifySettings.showTitle = NotifySettings.showContent = true;
        NotifySettings.soundEnabled = NotifySettings.notifyInApp = true;
        NotifySettings.lockscreenEnabled = false;
        NotifySettings.bellFile = "bamboo.mp3";
    }

    /**
     * setup() also runs resume, so the activity's onResume permission checks have already run when
     * this returns.
     */
    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /**
     * Colon-separated flattened components; ours comes second, so the activity must find it among
     * other entries.
     */
    void enableAccess() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "other.app/other.app.Listener:message.ge.ios/message.ge.ios.ntfservice");
    }

    /**
     * Sets the app op for this app's own uid and package.
     */
    void setOp(String op, int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(op, Process.myUid(), app.getPackageName(), mode);
    }

    /** The activity started for a result with this action, else null. */
    ShadowActivity.IntentForResult startedForResult(String action) {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (action.equals(next.intent.getAction())) {
                return next;
            }
        }
        return null;
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        // Idling runs whatever the click posted to the main thread before the test checks
        // anything.
        shadowOf(getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    boolean visible(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    int image(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /** Whether an activity with this action was started since the last look. */
    boolean started(String action) {
        // Drains every queued start, so the next call reports only starts made after this one.
        boolean found = false;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            found |= action.equals(next.getAction());
        }
        return found;
    }

    String assetSource(String name) throws Exception {
        // Goes through the same transform as the player's data source, so the two strings compare
        // equal for the same asset.
        AssetFileDescriptor afd = app.getAssets().openFd(name);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()).toString();
    }

    @Test
    public void firstStartWritesDefaultsAndLaterStartsRestoreThem() {
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION, SYSTEM_SOUND);
        start();
        assertTrue(prefs.getBoolean("img", false) && prefs.getBoolean("title", false)
                && prefs.getBoolean("content", false) && prefs.getBoolean("ns", false) && prefs.getBoolean("nsapp", false));
        assertEquals("bamboo.mp3", prefs.getString("bell", null));
        assertFalse(prefs.getBoolean("lockscreen", true));
        assertEquals("3", prefs.getString("wallpaper", null));
        assertEquals(SYSTEM_SOUND.toString(), prefs.getString("ring_device", null));
        // The first start unsets the device notification sound, after saving the old value under
        // ring_device.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(R.drawable.switch_on, image(R.id.img_show));

        // The saved values now differ from the defaults, so the second start has to restore them
        // rather than write defaults again.
        prefs.edit().putString("bell", "keys.mp3").putBoolean("img", false).putBoolean("ns", false)
                .putBoolean("lockscreen", true).commit();
        start();
        // The label and the ticked checkbox both follow the saved bell name.
        assertEquals("Keys", text(R.id.showSelectedRinginMenu));
        assertEquals(R.drawable.checked, image(R.id.chk8));
        assertEquals(R.drawable.uncheck, image(R.id.chk2));
        assertEquals(R.drawable.switch_off, image(R.id.img_show));
        assertEquals(R.drawable.switch_on, image(R.id.title_show));
        assertEquals(R.drawable.switch_off, image(R.id.sound_notify));
        // With sound off, the sound panel is hidden from the start.
        assertFalse(visible(R.id.show_sound_more));
        assertEquals(R.drawable.switch_on, image(R.id.chk_lockscreen));
        // the saved sound is not overwritten by later starts
        assertEquals(SYSTEM_SOUND.toString(), prefs.getString("ring_device", null));
    }

    @Test
    public void accessStatusFollowsTheEnabledListeners() {
        // Usage access is denied so that the resume has something still missing and asks for it.
        setOp(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_IGNORED);
        start();
        assertEquals("Disabled", text(R.id.statusAccess));
        assertFalse(visible(R.id.contentOptions));
        // While listener access is disabled, no overlay permission is requested.
        assertNull(startedForResult(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));

        enableAccess();
        controller.pause().resume();
        assertEquals("Enabled", text(R.id.statusAccess));
        assertTrue(visible(R.id.contentOptions));
        // Access is enabled but overlays are not allowed, so the resume asks for the overlay
        // permission with request code 123 and also opens usage access settings.
        ShadowActivity.IntentForResult overlay = startedForResult(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        assertEquals(123, overlay.requestCode);
        assertTrue(started(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        // coming back without granting it does not open it again
        controller.pause().resume();
        assertFalse(started(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        // A cancelled result (0) from the overlay screen finishes the activity.
        shadowOf(activity).receiveResult(overlay.intent, 0, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withUsageAccessTheResumeOpensWriteSettingsInstead() {
        enableAccess();
        // Overlays and usage access are allowed, so write settings is the only thing still
        // missing.
        ShadowSettings.setCanDrawOverlays(true);
        setOp(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_ALLOWED);
        setOp(AppOpsManager.OPSTR_WRITE_SETTINGS, AppOpsManager.MODE_IGNORED);
        start();
        assertTrue(MyApplication.permissionsReady);
        assertTrue(started(Settings.ACTION_MANAGE_WRITE_SETTINGS));
        controller.pause().resume();
        // Once write settings has been requested, the next resume starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void accessButtonOpensSettingsWhenEnabledElseTheAdvertCover() {
        start();
        click(R.id.openAccess);
        // With access disabled, the button shows the advert cover instead of opening settings.
        assertTrue(visible(R.id.adverCover));
        click(R.id.close);
        assertFalse(visible(R.id.adverCover));

        click(R.id.openAccess);
        // With one ad load failing, Visit first shows a waiting label. After the looper runs, the
        // cover closes, the label resets and the listener settings open anyway.
        MobileAds.failNextLoads(1);
        view(R.id.visit).performClick();
        assertEquals("Please Wait...", text(R.id.visit));
        shadowOf(getMainLooper()).idle();
        assertFalse(visible(R.id.adverCover));
        assertEquals("Visit Advert", text(R.id.visit));
        assertEquals(95635, startedForResult(LISTENER_SETTINGS).requestCode);

        // With access enabled, the button goes straight to the listener settings.
        enableAccess();
        controller.pause().resume();
        click(R.id.openAccess);
        assertFalse(visible(R.id.adverCover));
        assertEquals(95635, startedForResult(LISTENER_SETTINGS).requestCode);
    }

    @Test
    public void displaySwitchesFlipImagePreferenceAndBannerFlag() {
        start();
        click(R.id.img_show);
        click(R.id.title_show);
        click(R.id.content_show);
        assertEquals(R.drawable.switch_off, image(R.id.img_show));
        assertEquals(R.drawable.switch_off, image(R.id.title_show));
        assertEquals(R.drawable.switch_off, image(R.id.content_show));
        assertFalse(prefs.getBoolean("img", true) || prefs.getBoolean("title", true) || prefs.getBoolean("content", true));
        // Each switch writes both the preference and the matching NotifySettings flag, so a
        // running listener sees the change without reloading.
        assertFalse(NotifySettings.showImage || NotifySettings.showTitle || NotifySettings.showContent);

        click(R.id.title_show);
        assertEquals(R.drawable.switch_on, image(R.id.title_show));
        assertTrue(prefs.getBoolean("title", false) && NotifySettings.showTitle);
    }

    @Test
    public void soundSwitchHidesThePanelAndRestoresTheSystemSound() {
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION, SYSTEM_SOUND);
        start();
        // Switching sound off puts the saved device sound back as the notification sound.
        click(R.id.sound_notify);
        assertEquals(R.drawable.switch_off, image(R.id.sound_notify));
        assertFalse(visible(R.id.show_sound_more));
        assertFalse(prefs.getBoolean("ns", true) || NotifySettings.soundEnabled);
        assertEquals(SYSTEM_SOUND, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // Switching it on again clears the device sound.
        click(R.id.sound_notify);
        assertTrue(visible(R.id.show_sound_more));
        assertTrue(prefs.getBoolean("ns", false) && NotifySettings.soundEnabled);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void notifyInAppSwitchWithoutUsageAccessAsksForIt() {
        setOp(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_IGNORED);
        start();
        // Without usage access, the switch opens a dialog and itself stays on.
        click(R.id.notify_in_app);
        assertTrue(visible(R.id.dialogUsageAccess));
        assertEquals(R.drawable.switch_on, image(R.id.notify_in_app));
        click(R.id.btnCancelUsage);
        assertFalse(visible(R.id.dialogUsageAccess));

        click(R.id.notify_in_app);
        // Next opens usage access settings for a result (99889). The result handler reads the op
        // again, now allowed, and only then turns the switch off.
        click(R.id.btnNextUsage);
        ShadowActivity.IntentForResult usage = startedForResult(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        assertEquals(99889, usage.requestCode);
        setOp(AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(usage.intent, 0, null);
        assertEquals(R.drawable.switch_off, image(R.id.notify_in_app));
        assertFalse(prefs.getBoolean("nsapp", true) || NotifySettings.notifyInApp);
        assertFalse(visible(R.id.dialogUsageAccess));
    }

    @Test
    public void lockScreenSwitchReachesTheRunningListener() {
        start();
        // The listener exists before the click, so the flag reaches an already running service.
        Robolectric.buildService(ntfservice.class).create();
        click(R.id.chk_lockscreen);
        assertEquals(R.drawable.switch_on, image(R.id.chk_lockscreen));
        assertTrue(prefs.getBoolean("lockscreen", false));
        assertTrue(NotifySettings.lockscreenEnabled);
        click(R.id.chk_lockscreen);
        assertFalse(prefs.getBoolean("lockscreen", true) || NotifySettings.lockscreenEnabled);
    }

    @Test
    public void ringtonePanelOpensWithOrWithoutAnAdAndCloses() {
        start();
        assertFalse(visible(R.id.panelRingtone));
        click(R.id.go_to_ringtone);
        assertTrue(visible(R.id.panelRingtone) && visible(R.id.btnBack));
        click(R.id.btnBack);
        assertFalse(visible(R.id.panelRingtone) || visible(R.id.btnBack));

        // The panel still opens when its ad fails to load.
        MobileAds.failNextLoads(1);
        click(R.id.go_to_ringtone);
        assertTrue(visible(R.id.panelRingtone));
        // Back with the panel open closes the panel and returns false without finishing the
        // activity.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(visible(R.id.panelRingtone) || visible(R.id.btnBack));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void ringtoneChoicePlaysChecksAndSavesTheBell() throws Exception {
        start();
        // Row 8 is the keys bell: it is labelled, ticked, saved to the preferences and to
        // NotifySettings, and played.
        click(R.id.reng8);
        assertEquals("Keys", text(R.id.showSelectedRinginMenu));
        assertEquals(R.drawable.checked, image(R.id.chk8));
        assertEquals(R.drawable.uncheck, image(R.id.chk2));
        assertEquals("keys.mp3", prefs.getString("bell", null));
        assertEquals("keys.mp3", NotifySettings.bellFile);
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(assetSource("keys.mp3"), shadowOf(activity.mediaPlayer).getDataSource().toString());

        // Choosing row 1 moves the tick and loads aurora.mp3 into the same mediaPlayer field.
        click(R.id.reng1);
        assertEquals(R.drawable.checked, image(R.id.chk1));
        assertEquals(R.drawable.uncheck, image(R.id.chk8));
        assertEquals(assetSource("aurora.mp3"), shadowOf(activity.mediaPlayer).getDataSource().toString());
    }

    @Test
    public void advertPanelHidesOnTheResumeAfterAnImpression() {
        enableAccess();
        start();
        // A click on panel 1 followed by a resume counts as an impression and swaps in panel 2.
        click(R.id.advertClick1);
        controller.pause().resume();
        assertFalse(visible(R.id.advertClick1));
        assertTrue(visible(R.id.advertClick2));

        // Panel 2 still hides on the next resume even when two ad loads fail.
        MobileAds.failNextLoads(2);
        click(R.id.advertClick2);
        controller.pause().resume();
        assertFalse(visible(R.id.advertClick2));
    }

    @Test
    public void advertPanelWithAccessDisabledOpensTheListenerSettings() {
        start();
        click(R.id.advertClick1);
        // With access disabled, the resume keeps panel 1 and opens the listener settings instead.
        controller.pause().resume();
        assertTrue(visible(R.id.advertClick1));
        assertEquals(95635, startedForResult(LISTENER_SETTINGS).requestCode);
    }

    @Test
    public void bannerSwitchesItsAdUnitOnEachFailure() {
        String middle = app.getString(R.string.banner_ad_unit_id_middle);
        String normal = app.getString(R.string.banner_ad_unit_id_normal);
        // Expected ad unit per failure count: unset with no failures, then alternating between
        // middle and normal, starting with middle.
        String[] expected = {null, middle, normal, middle};
        for (int failures = 0; failures < expected.length; failures++) {
            MobileAds.failNextLoads(failures);
            // created only, so that no interstitial load of onResume takes a failure
            activity = Robolectric.buildActivity(MainActivity.class).create().get();
            // Idling lets the banner's load and any failure callbacks run before its unit is read.
            shadowOf(getMainLooper()).idle();
            assertEquals(expected[failures], ((AdView) view(R.id.adView)).getAdUnitId());
        }
    }
}
