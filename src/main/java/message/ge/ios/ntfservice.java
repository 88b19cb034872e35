/*
 * Listens for posted status-bar notifications, filters them, and shows each accepted one as an
 * iOS-style banner or adds it to an overlay list, working through static views and lists held on
 * MainActivity. onCreate loads NotifySettings from the "MyPref" preferences once and prepares the
 * handlers. onNotificationPosted then reads the title and text from the notification extras and
 * drops system, empty, repeated and running-progress notifications. It may ring a bell from the
 * assets, then either adds the item to MainActivity.pendingList while the overlay is visible, or
 * starts ShowNotification and animates the banner 800 ms later. The static posting flag is shared
 * between these paths and the animation callbacks as a one-banner-at-a-time gate, and hideBanner
 * slides the banner away three seconds after it has come in.
 */
package message.ge.ios;

import android.animation.Animator;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.ios.IosEmojiProvider;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

public class ntfservice extends NotificationListenerService {

    /**
     * Static and written from several threads: the service callback, the main-thread animation
     * listeners and the AsyncTask worker in playSound.
     */
    public static int posting = 0;
    /**
     * Set by the banner runnable to the package whose banner is being shown; public static, so it
     * is readable without an instance.
     */
    public static String lastPackage = "";
    Context context;
    /**
     * extras, packageName, title and text are scratch state for one onNotificationPosted call and
     * are reset at its start; because they are fields, the delayed runnable copies them into
     * locals.
     */
    Bundle extras = null;
    String packageName = "";
    String title = "";
    String text = "";
    /**
     * Survives across calls and holds the text of the last notification that passed the duplicate
     * check.
     */
    String lastText = "";
    /**
     * Bound to the main looper in onCreate; it runs the delayed banner runnable.
     */
    Handler handler;
    /**
     * Display density rounded up to whole pixels, e.g. density 2.75 gives 3; the banner slides
     * down to this Y translation.
     */
    int topOffset;
    /**
     * Overwritten at the start of every posted callback, including filtered ones, and again when a
     * banner runnable runs.
     */
    public static StatusBarNotification lastNotification;

    /**
     * Returns true as soon as find() meets one character from the Arabic, Arabic Supplement,
     * Hebrew or Arabic Presentation Forms-B blocks, e.g. "Hi سلام" gives true and "Hello" false;
     * on any exception, such as a null string, it frees the gate and returns false.
     */
    boolean containsRtlText(String string){
        try {
            return Pattern.compile("[\u0600-\u06FF\u0750-\u077F\u0590-\u05FF\uFE70-\uFEFF]").matcher(string).find();
        }catch (Exception ignore){
            posting = 0;
            Log.i("Animation Errorrrrrrrr","OSOIDOIDSODIOSIDOISOIDOSID");
            return false;
        }
    }

    /**
     * Only acts when contentView is visible: after 3000 ms on uiHandler it slides rootLayout up
     * and hides the content, releasing the posting gate when that animation ends.
     */
    public void hideBanner(){

        try {
            if(MainActivity.contentView.getVisibility()==View.VISIBLE){
                // Drops any animation still attached to rootLayout before the slide-out is queued.
                MainActivity.rootLayout.clearAnimation();
                MainActivity.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // -350 is in pixels, so on a dense screen the banner may not fully leave
                        // the top edge before it is hidden at the end.
                        MainActivity.rootLayout.animate().translationY(-350).setDuration(300).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationCancel(Animator arg0) {
                                // If the slide-out is cancelled, the banner stays visible and
                                // rootLayout snaps back to 0 in 1 ms instead of being hidden.
                                MainActivity.contentView.setVisibility(View.VISIBLE);
                                MainActivity.rootLayout.animate().translationY(0).setDuration(1);
                            }

                            @Override
                            public void onAnimationEnd(Animator arg0) {
                                MainActivity.contentView.setVisibility(View.GONE);
                                // This is where a banner that completed its full show and hide
                                // cycle frees the gate.
                                posting = 0;
                            }

                            @Override
                            public void onAnimationRepeat(Animator arg0) {

                            }

                            @Override
                            public void onAnimationStart(Animator arg0) {

                            }
                        });

                    }
                },3000);
            }
        }catch (Exception ignore){
            // Reached when, for example, a static MainActivity view is not set yet; the gate is
            // freed and the content hidden so no banner stays stuck.
            posting = 0;
            if(MainActivity.contentView!=null){
                MainActivity.contentView.setVisibility(View.GONE);
            }
        }


    }
    /**
     * Inserts at index 0, so the newest item comes first, and returns the same shared list, not a
     * copy made here.
     */
    public List addNotificationItem(Drawable ringIcon, String appName, Bitmap notifyIcon, String title, String text,StatusBarNotification n){
        Log.i("package111",  appName);
        Log.i("Title111", title);
        Log.i("Text111", text);
        MainActivity.pendingList.add(0,new NotificationItem(ringIcon,appName, notifyIcon, title, text,false,n));
        return MainActivity.pendingList;
    }
    /**
     * Walks the usage events of the last 100000 ms (100 s) and keeps the package of the last
     * MOVE_TO_FOREGROUND event met, i.e. the app most recently brought to the front in that
     * window; returns "" below Lollipop, when no such event exists, or on any exception.
     */
    public String getForegroundPackage(){
        try {
            String currentApp = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UsageStatsManager usm = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
                long time = System.currentTimeMillis();
                UsageEvents usageEvents = usm.queryEvents(time - 100000, time);
                while (usageEvents.hasNextEvent()) {
                    // getNextEvent fills the event object passed in, so a fresh one is created for
                    // each step of the loop.
                    UsageEvents.Event event = new UsageEvents.Event();
                    usageEvents.getNextEvent(event);

                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        currentApp = event.getPackageName();
                    }
                }
            }
            return currentApp;
        }catch (Exception ignore){
            Log.i("Animation Errorrrrrrrr","bbbbbbbbbbbbbb");
            posting = 0;
            return "";
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    //here we give default setting of all parameters
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // The vanniktech EmojiManager needs a provider installed before its emoji views render;
        // here the iOS set is used.
        EmojiManager.install(new IosEmojiProvider());

        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("MyPref",
                Context.MODE_PRIVATE);
        // The static loaded flag means preferences are read once per process; later onCreate calls
        // keep whatever values are already in memory, with defaults of sound on, in-app on, bell
        // "bamboo.mp3", image, title and content shown, and lock screen off.
        if(!NotifySettings.loaded) {
            NotifySettings.loaded = true;
            NotifySettings.soundEnabled = sharedpreferences.getBoolean("ns",true);
            NotifySettings.notifyInApp = sharedpreferences.getBoolean("nsapp",true);
            NotifySettings.bellFile = sharedpreferences.getString("bell","bamboo.mp3");
            NotifySettings.showImage = sharedpreferences.getBoolean("img",true);
            NotifySettings.showTitle = sharedpreferences.getBoolean("title",true);
            NotifySettings.showContent = sharedpreferences.getBoolean("content",true);
            NotifySettings.lockscreenEnabled = sharedpreferences.getBoolean("lockscreen",false);
        }
        // A Handler created with no looper binds to the current thread's looper, which in a
        // service onCreate is the main looper; an existing uiHandler is kept.
        if(MainActivity.uiHandler==null) {
            MainActivity.uiHandler = new Handler();
        }
        handler = new Handler(Looper.getMainLooper());
        topOffset = (int) Math.ceil(getResources().getDisplayMetrics().density);

    }

    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        // breaking out of this block still runs the lock screen handling below, returning skips it
        handling:
        try {
            // Cleared first so values from the previous notification cannot leak into this one if
            // a lookup below throws.
            packageName = "";
            title = "";
            text = "";
            lastNotification = sbn;
            packageName = sbn.getPackageName();

            // "android" is the package name of the system itself.
            if(packageName.equals("android")){
                return;
            }
            if(packageName.trim().equals("Android System")){
                return;
            }
            extras = sbn.getNotification().extras;
            // A missing title gives ""; a title key present with a null value makes toString
            // throw, which lands in the RuntimeException catch below.
            title = extras.getCharSequence("android.title", "").toString();

            if (title.trim().equals("")) {
                return;
            }
            if (title.equals("Android System")) {
                return;
            }
            if (title.equals("Chat heads active")) {
                return;
            }

            // allData is only logged; hasInfoText is the string form of the containsKey result.
            String allData = extras.toString();
            String hasInfoText = String.valueOf(extras.containsKey("android.infoText"));


                try {
                    // When the textLines array is absent, iterating the null array throws and the
                    // catch leaves text empty. Example: lines "a", "b", "c" give "c" for WhatsApp
                    // and "a" for any other app.
                    CharSequence[] lines = extras.getCharSequenceArray("android.textLines");
                    // WhatsApp and Instagram take the last line, other apps the first one
                    for (CharSequence line : lines) {
                        text = line.toString();
                        if(!packageName.equals("com.whatsapp") && !packageName.equals("com.instagram.android")){
                            break;
                        }
                    }
                } catch (Exception e) {
                    text ="";
                }
                // The plain android.text value is used only when no line was found.
                if (text.equals("") ){
                    if(extras.getCharSequence("android.text")!=null){
                        text = extras.getCharSequence("android.text", "").toString();
                    }

                }
                if (text.equals("Checking for new messages") ) {
                    posting = 0;
                    return;

                }

                Log.i("package", packageName);
                Log.i("Title", title);
                Log.i("Text", text);
                Log.i("data", allData);
                // Comparison is on trimmed text, so "Hi " after "Hi" is dropped; an empty lastText
                // never suppresses anything. lastText is updated before the progress check, so a
                // dropped progress notification still becomes the reference.
                if (!lastText.trim().equals("") && text.trim().equals(lastText.trim())) {
                    return;
                }
                lastText = text;

                // running progress notifications are dropped, ones without progress extras are not shown
                boolean cancelNotify = false;
                int progressMax = 0;
                // Example: progress extras with progressMax 100 return here; progressMax 0
                // continues with cancelNotify false; no progress extras at all set cancelNotify
                // true.
                if (extras.containsKey("android.progress") && extras.containsKey("android.progressMax")) {
                    progressMax = extras.getInt("android.progressMax");
                    if(progressMax!=0) {
                        posting = 0;
                        return;
                    }
                }else{
                    cancelNotify = true;
                }

                // posting acts as a one-at-a-time gate: 0 means free, 1 means a banner is in
                // progress. A notification that arrives while it is 1 gets no banner but clears
                // the flag, so the next one passes again. It is set where a banner starts, and most
                // failure paths reset it to 0 so that an error cannot keep it at 1.
                if (posting != 0) {
                    posting = 0;

                    Log.i("eeeeeeerrrr","pppppppppesss");
                    break handling;

                }

                // removenotify is true only when in-app notifying is off and the posting app is
                // the foreground one; its only effect is to skip the bell.
                boolean removenotify = false;

                if (!NotifySettings.notifyInApp) {
                    try {
                        String foreground = getForegroundPackage();
                        Log.i("sssssssss", foreground);
                        if (packageName.equals(foreground)) {
                            removenotify = true;
                        }

                    } catch (Exception e) {
                        Log.i("e", e.getMessage());
                        posting = 0;
                    }
                }

                // hasInfoText holds "true" or "false" from containsKey. The bell sounds only when
                // the notification carries android.infoText and removenotify is false. This runs
                // before the cancelNotify check, so notifications without progress extras still
                // ring.
                if (hasInfoText.equals("true") && !removenotify) {

                    try {
                        // execute() runs doInBackground on the AsyncTask worker; playSound is a
                        // plain helper it calls.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                return playSound(params);
                            }

                            protected Void playSound(Void... params) {

                                try {
                                    // This runs on the AsyncTask worker, so the blocking prepare
                                    // stays off the main thread. Each notification creates a new
                                    // player, and completion releases it.
                                    MediaPlayer mPlayer = new MediaPlayer();
                                    mPlayer.reset();
                                    mPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

                                    // bellFile is an asset path; a missing asset throws
                                    // IOException, which is caught below and frees the gate.
                                    AssetFileDescriptor afd = getAssets()
                                            .openFd(NotifySettings.bellFile);
                                    mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                                            afd.getLength());
                                    afd.close();

                                    mPlayer.prepare();

                                    mPlayer.start();

                                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        public void onCompletion(MediaPlayer mp) {
                                            mp.release();
                                        }
                                    });

                                } catch (IllegalStateException | IOException e1) {
                                    e1.printStackTrace();
                                    posting = 0;
                                }
                                return null;
                            }
                        }.execute();


                    } catch (Exception e) {
                        posting = 0;
                        Log.i("Animation Errorrrrrrrr","zzzzzzzzzzzzzz"+e.toString());


                    }
                }

                // With cancelNotify set, neither the overlay nor the banner is used; only the lock
                // screen handling below still runs.
                if (cancelNotify) {
                    break handling;
                }
                // While the overlay is visible, notifications go into its list instead of a
                // banner, and the gate is not set.
                if (MainActivity.overlayView != null && MainActivity.overlayView.getVisibility()==View.VISIBLE) {

                    // Call notifications hide the overlay and are not added to the list.
                    if (text.toLowerCase().equals("incoming voice call")
                            || text.toLowerCase().equals("incoming video call")
                            || text.toLowerCase().equals("tap to accept call")) {
                        if(MainActivity.overlayView!=null && MainActivity.overlayView.getVisibility()==View.VISIBLE){
                            MainActivity.overlayView.setVisibility(View.GONE);
                        }
                        break handling;
                    }

                    // the overlay is already shown, so the notification is added to its list
                    String appName;
                    Drawable packageIcon;
                    // A package that cannot be resolved frees the gate and is left out of the
                    // list.
                    try {
                        final PackageManager pm = getApplicationContext().getPackageManager();
                        ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                        appName = (String) pm.getApplicationLabel(ai);
                        packageIcon = getPackageManager().getApplicationIcon(packageName);
                    } catch (final PackageManager.NameNotFoundException ignore) {
                        posting = 0;
                        Log.i("Lnnn", ignore.toString());
                        break handling;
                    }
                    Bitmap notifyIcon = null;
                    try{
                        if(NotifySettings.showImage){
                            notifyIcon =  sbn.getNotification().largeIcon;
                        }

                    }catch (Exception e){
                        Log.i("error", "load img userrrrrrrrrrrrrrrrrrrrrrrrrrrrrr");


                    }
                    // Titles are replaced by "You have a new message" when showTitle is off, and
                    // text becomes "" when showContent is off, so hidden content never enters the
                    // list.
                    addNotificationItem(packageIcon,appName,notifyIcon,(NotifySettings.showTitle) ? title:"You have a new message",(NotifySettings.showContent) ? text:"",sbn);
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                        // cancelNotification with a key needs API 21, so older systems keep the
                        // status-bar entry.
                        cancelNotification(sbn.getKey());
                    }
                    break handling;
                }

                // The gate closes before ShowNotification is started, so a notification arriving
                // within the 800 ms delay hits the posting check above.
                posting = 1;
                startService(new Intent(context, ShowNotification.class));

                try {
               // The runnable shows this notification's title, text and package, taken now, even
               // when another one is handled in the 800 ms before it runs.
               final String title = this.title, text = this.text, packageName = this.packageName;
               handler.postDelayed(new Runnable() {
                    public void run() {
                       // Moves the root view up 350 px in 1 ms, before the content is filled in.
                       MainActivity.rootLayout.getRootView().animate().translationY(-350).setDuration(1);
                        try{
                            // The large icon is shown only when showImage is on and the
                            // notification has one; otherwise the view is hidden.
                            if(NotifySettings.showImage){
                                Bitmap icon = sbn.getNotification().largeIcon;
                                if(icon!=null){
                                    MainActivity.ringIcon.setVisibility(View.VISIBLE);
                                    MainActivity.ringIcon.setImageBitmap(icon);

                                }else {
                                    MainActivity.ringIcon.setVisibility(View.GONE);

                                }

                            }else {
                                MainActivity.ringIcon.setVisibility(View.GONE);

                            }
                        }catch (Exception e){
                            MainActivity.ringIcon.setVisibility(View.GONE);
                        }

                        String appName;

                        try {
                            lastNotification = sbn;
                            lastPackage = packageName;
                            final PackageManager pm = getApplicationContext().getPackageManager();
                            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                            appName = (String) pm.getApplicationLabel(ai);
                            Drawable packageIcon = getPackageManager().getApplicationIcon(packageName);
                            MainActivity.lockscreenIcon.setImageDrawable(packageIcon);
                            MainActivity.statusText.setText(appName);
                        } catch (final PackageManager.NameNotFoundException ignore) {
                            appName = "Application Message";
                            MainActivity.statusText.setText(appName);
                            ignore.printStackTrace();
                            posting = 0;
                        }

                       MainActivity.contentText.setVisibility(View.VISIBLE);
                        MainActivity.titleText.setText((NotifySettings.showTitle) ? title:"You have a new message");
                        if(NotifySettings.showContent){
                            MainActivity.contentText.setVisibility(View.VISIBLE);
                            MainActivity.contentText.setText(text);
                            // Right gravity for text with any RTL character, left otherwise, so a
                            // reused view never keeps the previous banner's alignment.
                            if(containsRtlText(text)){
                                MainActivity.contentText.setGravity(Gravity.RIGHT);
                            }else{
                                MainActivity.contentText.setGravity(Gravity.LEFT);
                            }
                        }else {
                            MainActivity.contentText.setText("");
                            MainActivity.contentText.setVisibility(View.GONE);
                        }


                       // A notification whose text is empty is not animated in. With showContent
                       // off the banner shows without its text.
                       if(NotifySettings.showContent && MainActivity.contentText.getText().toString().equals("")){
                           posting = 0;
                           return;
                       }


                        MainActivity.contentView.setVisibility(View.VISIBLE);
                        // Slides contentView to topOffset over 300 ms, and its end starts
                        // hideBanner, so with the 800 ms delay, 3000 ms wait and 300 ms slide-out
                        // the banner is gone about 4.4 s after posting.
                        MainActivity.contentView.animate().translationY(topOffset).setDuration(300).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationCancel(Animator arg0) {
                                MainActivity.contentView.setVisibility(View.VISIBLE);
                                MainActivity.rootLayout.animate().translationY(0).setDuration(1);
                            }

                            @Override
                            public void onAnimationEnd(Animator arg0) {
                                try {
                                    // hideBanner has its own catch; this one frees the gate and
                                    // hides the content if something escapes it.
                                    hideBanner();
                                }catch (Exception ee){
                                    posting = 0;
                                    Log.i("Animation Errorrrrrrrr","zzzzzzzzzzzzzz");
                                    MainActivity.contentView.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animator arg0) {

                            }

                            @Override
                            public void onAnimationStart(Animator arg0) {
                                MainActivity.contentView.setVisibility(View.VISIBLE);
                            }
                        }).start();


                    }
                },800);
                } catch (Exception e) {
                    Log.i("eeeerrr", e.toString());
                }

                } catch (final RuntimeException e) {
                Log.i("eeeeeeerrrr", e.toString());
            }
                // Reached after any break from the handling block or the catch, so with
                // lockscreenEnabled the system entry is removed for each such notification,
                // including ones shown as a banner or added to the overlay.
                if(NotifySettings.lockscreenEnabled){
                    // removes the system notification as it is shown on our lock screen

                    try{
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                            cancelNotification(sbn.getKey());
                        }
                    }catch (Exception e){
                        Log.i("Animation Errorrrrrrrr","dddddddddddddddd");
                    }
                }

    }

    @Override
    public void onNotificationRemoved(final StatusBarNotification sbn) {
       if(MainActivity.windowManager!=null && MainActivity.contentView.getVisibility()==View.VISIBLE){
                return;
        }
    }

}
