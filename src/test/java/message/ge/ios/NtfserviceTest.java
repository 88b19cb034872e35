/*
 * Feeds StatusBarNotifications straight into ntfservice.onNotificationPosted and checks what the
 * service drops, which text it picks, the bell it plays, the banner hosted by ShowNotification and
 * the lock screen list. setUp resets every static that the service and MainActivity share,
 * installs an app with a label and icon, runs async tasks inline, records each MediaPlayer
 * created, and then creates a fresh service. post plays the system's part by creating
 * ShowNotification when the service starts it. idle advances the main looper clock, which drives
 * the banner's timed show and hide.
 */
package message.ge.ios;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static message.ge.ios.MainActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.*;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.EmojiUtils;
import java.time.Duration;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NtfserviceTest {

    static final String CHAT = "com.chat";
    final ColorDrawable chatIcon = new ColorDrawable(0xFF00FF00);
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    Application app = RuntimeEnvironment.getApplication();
    ntfservice service;
    /**
     * Guards against a second create in the same case, which would add the windows and the screen
     * receiver again.
     */
    boolean hostUp;
    /**
     * Incremented by each note, so every notification gets a distinct id.
     */
    int id;

    @Before
    public void setUp() {
        NotifySettings.loaded = NotifySettings.lockscreenEnabled = false;
        NotifySettings.showImage = NotifySettings.showTitle = NotifySettings.showContent = true;
        NotifySettings.soundEnabled = NotifySettings.notifyInApp = true;
        NotifySettings.bellFile = "bamboo.mp3";
        ntfservice.posting = 0;
        ntfservice.lastPackage = "";
        ntfservice.lastNotification = null;
        pendingList.clear();
        overlayShown = false;
        // With these cleared, each case only ever sees the views of the ShowNotification that it
        // created itself.
        overlayView = contentView = null;
        windowManager = null;
        // ShowNotification creates a new main-looper handler when this is null.
        uiHandler = null;

        var info = new PackageInfo();
        info.packageName = CHAT;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = CHAT;
        info.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(CHAT, chatIcon);

        // Runs any AsyncTask work on the calling thread, so it has finished when
        // onNotificationPosted returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Keeps every created player, so tests can count bells and inspect each player's source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The default key holds the FileDescriptor object's identity; each asset has its own offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        service = Robolectric.buildService(ntfservice.class).create().get();
    }

    /**
     * Extras come in key/value pairs, and each key gets the android. prefix. Integers and
     * CharSequence arrays keep their type; anything else is stored as a CharSequence. For example,
     * note(CHAT, "title", "Ann") puts android.title = "Ann". An odd number of extras throws at
     * extras[i + 1].
     */
    StatusBarNotification note(String pkg, Object... extras) {
        Notification n = new Notification();
        for (int i = 0; i < extras.length; i += 2) {
            String key = "android." + extras[i];
            Object value = extras[i + 1];
            if (value instanceof Integer) n.extras.putInt(key, (Integer) value);
            else if (value instanceof CharSequence[]) n.extras.putCharSequenceArray(key, (CharSequence[]) value);
            else n.extras.putCharSequence(key, (CharSequence) value);
        }
        return new StatusBarNotification(pkg, pkg, ++id, null, 0, 0, n, Process.myUserHandle(), null, 0L);
    }

    /** A message with finished progress extras, as Notification.Builder makes one. */
    StatusBarNotification msg(String pkg, String title, String text) {
        return note(pkg, "title", title, "text", text, "progress", 0, "progressMax", 0);
    }

    /** Posts n; when the service asks for ShowNotification, the host creates it (once). */
    boolean post(StatusBarNotification n) {
        service.onNotificationPosted(n);
        // A request to start ShowNotification is the only sign of a banner; without one the
        // notification was dropped or got no banner.
        var started = shadowOf(app).getNextStartedService();
        if (started == null) return false;
        assertEquals(ShowNotification.class.getName(), started.getComponent().getClassName());
        if (!hostUp) Robolectric.buildService(ShowNotification.class).create();
        return hostUp = true;
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    /**
     * Idling lets the receiver registered by ShowNotification handle the broadcast.
     */
    void screen(String action) {
        app.sendBroadcast(new Intent(action));
        idle(0);
    }

    /** Lock screen on; ShowNotification up after a banner that has come and gone; screen off. */
    void lockScreenUp() {
        NotifySettings.lockscreenEnabled = true;
        assertTrue(post(msg(CHAT, "Ann", "Hi")));
        // 5000 ms covers the 800 ms show plus the 3000 ms hide, so the banner is gone and the next
        // post is not suppressed.
        idle(5000);
        screen(Intent.ACTION_SCREEN_OFF);
        assertEquals(VISIBLE, overlayView.getVisibility());
    }

    @Test
    public void createLoadsSettingsOncePerProcessAndInstallsIosEmoji() {
        NotifySettings.loaded = false;
        // With the emoji manager destroyed first, the count below passes only if the service
        // installs a provider again.
        EmojiManager.destroy();
        var prefs = app.getSharedPreferences("MyPref", 0);
        prefs.edit().putBoolean("ns", false).putBoolean("nsapp", false).putString("bell", "keys.mp3")
                .putBoolean("img", false).putBoolean("title", false).putBoolean("content", false)
                .putBoolean("lockscreen", true).commit();
        // The first create with loaded false reads every setting from the preferences.
        Robolectric.buildService(ntfservice.class).create();
        assertEquals("[false, false, keys.mp3, false, false, false, true]", Arrays.asList(
                NotifySettings.soundEnabled, NotifySettings.notifyInApp, NotifySettings.bellFile,
                NotifySettings.showImage, NotifySettings.showTitle, NotifySettings.showContent,
                NotifySettings.lockscreenEnabled).toString());
        // Two emojis separated by a space count as 2 only when an emoji provider is installed.
        assertEquals(2, EmojiUtils.emojisCount("\uD83D\uDE00 \uD83D\uDE02"));

        // The second create in the same process keeps keys.mp3 because loaded is already true.
        prefs.edit().putString("bell", "note.mp3").commit();
        Robolectric.buildService(ntfservice.class).create();
        assertEquals("keys.mp3", NotifySettings.bellFile);
    }

    @Test
    public void dropsSystemUntitledChatHeadsCheckingRunningAndRepeatedNotifications() {
        // Each of these is dropped: the system package, no title, the titles Android System and
        // Chat heads active, the Checking for new messages text, and progress still running (5 of
        // 100).
        var dropped = List.of(msg("android", "Sys", "a"),
                note(CHAT, "text", "b", "progress", 0, "progressMax", 0),
                msg(CHAT, "Android System", "c"), msg(CHAT, "Chat heads active", "d"),
                msg(CHAT, "Ann", "Checking for new messages"),
                note(CHAT, "title", "Ann", "text", "e", "progress", 5, "progressMax", 100));
        dropped.forEach(n -> assertFalse(n.getNotification().extras.toString(), post(n)));
        // Lacking progress extras also means no banner.
        assertFalse(post(note(CHAT, "title", "Ann", "text", "no progress")));
        assertTrue(post(msg(CHAT, "Ann", "Hi")));
        idle(5000);
        // A different title with the same text as the last banner (Hi) is dropped; new text
        // passes.
        assertFalse(post(msg(CHAT, "Bob", "Hi")));
        assertTrue(post(msg(CHAT, "Bob", "Hello")));
    }

    @Test
    public void textIsFirstLineLastForWhatsAppAndInstagramElseAndroidText() {
        // When textLines is present, most apps get the first line rather than android.text.
        post(note(CHAT, "title", "Ann", "text", "sum", "textLines", new String[]{"c1", "c2"}));
        assertEquals("Ann", service.title);
        assertEquals("c1", service.text);
        // The two packages tested next get the last line instead.
        post(note("com.whatsapp", "title", "Ann", "textLines", new String[]{"w1", "w2"}));
        assertEquals("w2", service.text);
        post(note("com.instagram.android", "title", "Ann", "textLines", new String[]{"i1", "i2"}));
        assertEquals("i2", service.text);
        post(note(CHAT, "title", "Ann", "text", "plain"));
        assertEquals("plain", service.text);
    }

    /** The settings screen as the launcher starts it. */
    MainActivity settings() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void infoTextRingsTheBellChosenOnTheSettingsScreen() throws Exception {
        // Choosing row 8 on the settings screen sets bellFile to keys.mp3, which the service then
        // plays.
        settings().findViewById(R.id.reng8).performClick();
        players.clear();
        // This note has no progress extras, so it gets no banner, yet its infoText still starts
        // exactly one player.
        post(note(CHAT, "title", "Ann", "text", "Hi", "infoText", "2 new"));
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        var keys = app.getAssets().openFd("keys.mp3");
        assertEquals(DataSource.toDataSource(keys.getFileDescriptor(), keys.getStartOffset(), keys.getLength()),
                players.get(0).getDataSource());
    }

    @Test
    public void noBellWithoutInfoTextNorForForegroundAppWhenNotifyInAppOff() {
        // Without infoText, no bell plays.
        post(msg(CHAT, "Ann", "Hi"));
        assertTrue(players.isEmpty());
        idle(5000);
        settings().findViewById(R.id.notify_in_app).performClick();
        assertFalse(NotifySettings.notifyInApp);
        players.clear();
        // A foreground event one second ago makes CHAT the app in front, so with notify-in-app off
        // its bell is skipped.
        shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent(CHAT, System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        post(note(CHAT, "title", "Ann", "text", "Yo", "infoText", "1", "progress", 0, "progressMax", 0));
        assertTrue(players.isEmpty());
        idle(5000);
        // A different app still rings.
        post(note("com.mail", "title", "Bo", "text", "Mail", "infoText", "1"));
        assertEquals(1, players.size());
    }

    @Test
    public void bannerShowsAppTitleTextAndImage800msAfterPostingAndHides3sLater() {
        var face = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        var n = msg(CHAT, "Ann", "Hi");
        n.getNotification().largeIcon = face;
        assertTrue(post(n));
        // At 700 ms the banner is still hidden; it appears at 800 ms.
        idle(700);
        assertEquals(GONE, contentView.getVisibility());
        idle(100);
        assertEquals(VISIBLE, contentView.getVisibility());
        assertEquals("Chat", text(statusText));
        assertSame(chatIcon, lockscreenIcon.getDrawable());
        assertEquals("Ann", text(titleText));
        assertEquals("Hi", text(contentText));
        // Left-to-right text is aligned left.
        assertEquals(Gravity.LEFT | Gravity.TOP, contentText.getGravity());
        assertEquals(VISIBLE, ringIcon.getVisibility());
        assertSame(face, ((BitmapDrawable) ringIcon.getDrawable()).getBitmap());
        // The banner is still visible at 3700 ms in total and gone by 3900 ms, so it hides about 3
        // s after showing.
        idle(2900);
        assertEquals(VISIBLE, contentView.getVisibility());
        idle(200);
        assertEquals(GONE, contentView.getVisibility());
    }

    @Test
    public void bannerWithholdsTitleTextAndImageWhenTheirSettingsAreOff() {
        NotifySettings.showTitle = NotifySettings.showContent = NotifySettings.showImage = false;
        var n = msg(CHAT, "Ann", "Secret");
        n.getNotification().largeIcon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        post(n);
        idle(800);
        assertEquals(VISIBLE, contentView.getVisibility());
        // Title off puts a generic line in its place, content off hides and empties the text, and
        // image off hides the image.
        assertEquals("You have a new message", text(titleText));
        assertEquals(GONE, contentText.getVisibility());
        assertEquals("", text(contentText));
        assertEquals(GONE, ringIcon.getVisibility());
    }

    @Test
    public void bannerAlignsRtlTextRightAndFallsBackWithoutIconOrKnownApp() {
        // Text containing right-to-left characters aligns right, a missing largeIcon hides the
        // image, and an uninstalled package gets a generic label.
        post(msg("com.unknown", "Dan", "ok \u0645\u0631\u062D\u0628\u0627"));
        idle(800);
        assertEquals(Gravity.RIGHT | Gravity.TOP, contentText.getGravity());
        assertEquals(GONE, ringIcon.getVisibility());
        assertEquals("Application Message", text(statusText));
    }

    @Test
    public void notificationArrivingWhileBannerIsUpGetsNone() {
        post(msg(CHAT, "Ann", "Hi"));
        idle(300);
        // A post 300 ms into the first banner requests no banner and changes none of the banner's
        // views.
        assertFalse(post(msg("com.other", "Bob", "Yo")));
        idle(500);
        assertEquals("Ann", text(titleText));
        assertEquals("Hi", text(contentText));
        assertEquals("Chat", text(statusText));
    }

    @Test
    public void tapOpensContentIntentElseAppLaunchIntent() {
        var n = msg(CHAT, "Ann", "Hi");
        n.getNotification().contentIntent =
                PendingIntent.getActivity(app, 0, new Intent("open.chat"), PendingIntent.FLAG_IMMUTABLE);
        post(n);
        idle(800);
        // Tapping hides the banner and sends the content intent.
        contentView.performClick();
        assertEquals(GONE, contentView.getVisibility());
        assertEquals("open.chat", shadowOf(app).getNextStartedActivity().getAction());

        // This note has no content intent, so the tap falls back to CHAT's launcher activity,
        // which is registered here.
        idle(5000);
        var main = new ComponentName(CHAT, CHAT + ".Main");
        var launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        post(msg(CHAT, "Bob", "Yo"));
        idle(800);
        contentView.performClick();
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void lockScreenRemovesSystemCopyOfEachHandledNotification() {
        var off = msg(CHAT, "Ann", "a");
        var on = msg(CHAT, "Ann", "b");
        var sys = msg("android", "S", "c");
        // All three are registered as active in the shadow listener, so their removal can be
        // observed.
        List.of(off, on, sys).forEach(shadowOf(service)::addActiveNotification);
        post(off);
        NotifySettings.lockscreenEnabled = true;
        post(on);
        post(sys);
        // Only the one posted with the lock screen on, and not from the system package, is
        // cancelled.
        assertEquals(List.of(off, sys), Arrays.asList(service.getActiveNotifications()));
    }

    @Test
    public void screenOffShowsPendingListAndArrivalsJoinItNewestFirst() {
        var kept = msg(CHAT, "Old", "kept");
        // An item that was already pending before the screen went off.
        pendingList.add(new NotificationItem(chatIcon, "Chat", null, "Old", "kept", false, kept));
        lockScreenUp();
        assertTrue(overlayShown);
        LinearLayout rows = overlayView.findViewById(R.id.lockList);
        assertEquals(1, rows.getChildCount());

        var first = msg(CHAT, "First", "one");
        var fresh = msg(CHAT, "New", "fresh");
        shadowOf(service).addActiveNotification(first);
        shadowOf(service).addActiveNotification(fresh);
        // While the lock screen is up, arrivals request no banner, are cancelled from the shade
        // and go to the head of pendingList.
        assertFalse(post(first));
        assertFalse(post(fresh));
        assertEquals(0, service.getActiveNotifications().length);
        assertSame(fresh, ((NotificationItem) pendingList.get(0)).sbn);
        assertSame(first, ((NotificationItem) pendingList.get(1)).sbn);
        assertSame(kept, ((NotificationItem) pendingList.get(2)).sbn);
        // Screen on refills the rows: three of them, newest on top.
        screen(Intent.ACTION_SCREEN_ON);
        assertEquals(3, rows.getChildCount());
        assertEquals("New", text(rows.getChildAt(0).findViewById(R.id.itemTitle)));
    }

    @Test
    public void incomingCallClosesLockScreen() {
        lockScreenUp();
        // A notification with the text Incoming voice call hides the lock screen.
        post(msg(CHAT, "Ann", "Incoming voice call"));
        assertEquals(GONE, overlayView.getVisibility());
    }

    @Test
    public void tapDismissesLockScreenAndEmptiesItsList() {
        lockScreenUp();
        // An arrival while the lock screen is up adds one pending item.
        post(msg(CHAT, "Bob", "Yo"));
        assertEquals(1, pendingList.size());
        overlayView.performClick();
        assertEquals(GONE, overlayView.getVisibility());
        assertFalse(overlayShown);
        assertTrue(pendingList.isEmpty());
    }
}
