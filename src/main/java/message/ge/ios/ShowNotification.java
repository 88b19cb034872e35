/*
 * Builds two overlay windows in onCreate and publishes them and their child views through
 * MainActivity's static fields, so other code can fill and show them. The first is a top banner,
 * attached but hidden. The second is a full-screen lock list, hidden until the screen goes off
 * while lockscreenEnabled is set. Screen-off and screen-on broadcasts rebuild that list from
 * MainActivity.pendingList. A tap on the banner or on a row goes through open, which fires the
 * notification's content intent or else starts its app. Anything reading those static views must
 * wait until this onCreate has run.
 */
package message.ge.ios;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Puts the app's windows over other apps: the banner that ntfservice fills and shows, and the
 * lock screen that lists MainActivity.pendingList while the screen is off.
 */
public class ShowNotification extends Service {

    /**
     * Row container inside the lock view; after each fillLockList it holds exactly one row per
     * pendingList entry.
     */
    LinearLayout lockList;

    /**
     * Screen off with lockscreenEnabled shows the lock view with fresh rows and marks it shown.
     * Any other broadcast (screen on) only refreshes the rows, and only while the view is already
     * up. A screen off with the setting off does nothing.
     */
    final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                if (NotifySettings.lockscreenEnabled) {
                    fillLockList();
                    MainActivity.overlayView.setVisibility(View.VISIBLE);
                    MainActivity.overlayShown = true;
                }
            } else if (MainActivity.overlayShown) {
                // What came while the screen was off is shown once it turns on.
                fillLockList();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MainActivity.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        MainActivity.inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        if (MainActivity.uiHandler == null) {
            MainActivity.uiHandler = new Handler(Looper.getMainLooper());
        }
        // From API 26 apps must use TYPE_APPLICATION_OVERLAY for such windows; older releases use
        // TYPE_PHONE. Both windows use the same type.
        int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Full width, only as tall as its content and pinned to the top; FLAG_NOT_FOCUSABLE leaves
        // key input with the app underneath.
        MainActivity.overlayParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        MainActivity.overlayParams.gravity = Gravity.TOP;

        // Inflated without a parent because the window manager owns it.
        MainActivity.rootLayout = (RelativeLayout) MainActivity.inflater.inflate(R.layout.banner, null);
        MainActivity.contentView = MainActivity.rootLayout.findViewById(R.id.banner);
        MainActivity.lockscreenIcon = MainActivity.contentView.findViewById(R.id.itemIcon);
        MainActivity.statusText = MainActivity.contentView.findViewById(R.id.itemApp);
        MainActivity.titleText = MainActivity.contentView.findViewById(R.id.itemTitle);
        MainActivity.contentText = MainActivity.contentView.findViewById(R.id.itemText);
        MainActivity.ringIcon = MainActivity.contentView.findViewById(R.id.itemImage);
        // Because the window stays attached, showing or hiding the banner only flips this
        // visibility.
        MainActivity.contentView.setVisibility(View.GONE);
        MainActivity.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // lastNotification may be null; open then falls back to lastPackage's launch
                // intent.
                MainActivity.contentView.setVisibility(View.GONE);
                open(ntfservice.lastNotification, ntfservice.lastPackage);
            }
        });
        MainActivity.windowManager.addView(MainActivity.rootLayout, MainActivity.overlayParams);

        MainActivity.overlayView = MainActivity.inflater.inflate(R.layout.lockscreen, null);
        lockList = MainActivity.overlayView.findViewById(R.id.lockList);
        MainActivity.overlayView.setVisibility(View.GONE);
        // Only taps that land outside the rows reach this listener, since each row handles its own
        // taps; it drops every pending item.
        MainActivity.overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.overlayView.setVisibility(View.GONE);
                MainActivity.overlayShown = false;
                MainActivity.pendingList.clear();
            }
        });
        // FLAG_SHOW_WHEN_LOCKED lets this full-screen window appear above the keyguard.
        MainActivity.windowManager.addView(MainActivity.overlayView, new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, PixelFormat.TRANSLUCENT));

        // Screen on and off broadcasts are delivered only to receivers registered at runtime, so
        // this registration cannot move to the manifest.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, filter);
    }

    /**
     * Rows follow pendingList order, so index 0 ends up on top. Every entry must be a
     * NotificationItem, or the cast throws, and it must carry a non-null sbn, since a tap reads
     * its package. An empty list leaves the container empty.
     */
    void fillLockList() {
        lockList.removeAllViews();
        for (Object o : MainActivity.pendingList) {
            final NotificationItem item = (NotificationItem) o;
            // attachToRoot is false so the row takes lockList's layout params and is then added
            // explicitly.
            View row = MainActivity.inflater.inflate(R.layout.notification_item, lockList, false);
            ((ImageView) row.findViewById(R.id.itemIcon)).setImageDrawable(item.appIcon);
            ((TextView) row.findViewById(R.id.itemApp)).setText(item.appName);
            ((TextView) row.findViewById(R.id.itemTitle)).setText(item.title);
            ((TextView) row.findViewById(R.id.itemText)).setText(item.text);
            ImageView image = row.findViewById(R.id.itemImage);
            if (item.largeIcon != null) {
                image.setImageBitmap(item.largeIcon);
            } else {
                image.setVisibility(View.GONE);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(item.sbn, item.sbn.getPackageName());
                }
            });
            lockList.addView(row);
        }
    }

    /** Opens the notification's content intent, else its app. */
    void open(StatusBarNotification sbn, String packageName) {
        // A null sbn, or a notification without a content intent, goes straight to the launch
        // intent.
        PendingIntent contentIntent = (sbn == null) ? null : sbn.getNotification().contentIntent;
        try {
            if (contentIntent != null) {
                // A cancelled intent throws here and falls through to launching the app.
                contentIntent.send();
                return;
            }
        } catch (PendingIntent.CanceledException e) {
            // The notification's intent is gone, so its app opens instead.
        }
        // This is null when the package has no launcher activity; the tap then does nothing.
        Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            // A service has no task of its own, so starting an activity from it needs NEW_TASK.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launch);
        }
    }
}
