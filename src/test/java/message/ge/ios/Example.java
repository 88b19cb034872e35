/*
 * The order of steps matters. Notification access is granted only after the first resume, and the
 * resume is repeated so the screen reads the setting again. The package must be installed before
 * the post so the listener can resolve its label and icon. The banner service exists only if the
 * listener requested it, and the looper is advanced only afterwards, so its delayed show runs
 * before the views are read.
 */
package message.ge.ios;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts the app under Robolectric as Android would, posts one notification and prints what the
 * settings screen and the banner show. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void start() {
        // Title and text can be changed with -Dtitle and -Dtext without editing the code.
        String title = System.getProperty("title", "Anna");
        String text = System.getProperty("text", "See you at six");
        Application app = RuntimeEnvironment.getApplication();

        // The launcher starts the settings screen; the user grants notification access.
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        // The setting holds flattened component names; writing ours marks notification access as
        // granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, ntfservice.class).flattenToString());
        // Pausing and resuming makes the screen read the setting again, as when the user returns
        // from system settings.
        launcher.pause().resume();
        MainActivity screen = launcher.get();
        System.out.println("Settings: notification access " + label(screen, R.id.statusAccess)
                + ", ringtone " + label(screen, R.id.showSelectedRinginMenu));

        // The system creates the listener; a chat app posts a notification.
        ntfservice listener = Robolectric.buildService(ntfservice.class).create().get();
        // The label and icon set here are what the banner shows as the app name and icon.
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app.getPackageManager()).installPackage(chat);
        shadowOf(app.getPackageManager()).setApplicationIcon(chat.packageName, new ColorDrawable(Color.GREEN));
        // setProgress(0, 0, false) adds the finished progress extras. NtfserviceTest shows that a
        // notification without them gets no banner.
        Notification notification = new Notification.Builder(app, "chat")
                .setContentTitle(title).setContentText(text).setProgress(0, 0, false).build();
        listener.onNotificationPosted(new StatusBarNotification(chat.packageName, chat.packageName, 1, null,
                Process.myUid(), 0, 0, notification, Process.myUserHandle(), System.currentTimeMillis()));

        // The system starts the banner service that the listener asks for.
        if (shadowOf(app).getNextStartedService() != null) {
            // Robolectric records startService but does not create the service, so it is created
            // by hand here; this is what builds the banner views.
            Robolectric.buildService(ShowNotification.class).create();
        }
        // One second covers the 800 ms delay before the banner shows and ends before it hides,
        // about 3 s after that.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Banner " + (MainActivity.contentView.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ": " + MainActivity.statusText.getText() + " | " + MainActivity.titleText.getText()
                + " | " + MainActivity.contentText.getText());
    }

    static String label(MainActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
