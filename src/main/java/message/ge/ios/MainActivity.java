/*
 * Runs the settings screen for custom notifications: it restores toggles and a chosen notification
 * sound from the "MyPref" SharedPreferences, writes every change back there, and copies it into
 * static fields of NotifySettings. It also sends the user to system screens for notification
 * listener access, usage access, write settings and overlays. onCreate binds the views, starts the
 * banner ad, seeds defaults on first run and installs the click listeners. onResume re-reads
 * listener access, may open a settings screen, and preloads an interstitial. When a full-screen ad
 * has made an impression, pendingAction (which advert panel was tapped) and adImpressed carry that
 * across to the next resume, where handlePendingAction runs. All twelve sound options share one
 * MediaPlayer, which is released in onDestroy.
 */
package message.ge.ios;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

public class MainActivity extends Activity {

    public static TextView statusText, titleText, contentText;
    public static ImageView lockscreenIcon, ringIcon;

    public static LayoutInflater inflater;
    public static View contentView, overlayView;

    public static Handler uiHandler;
    public static RelativeLayout rootLayout;

    public static WindowManager.LayoutParams overlayParams;


    public static List pendingList = new ArrayList();
    public static boolean overlayShown = false;

    public static WindowManager windowManager = null;

    ScrollView mainScroll, ringScroll;
    LinearLayout ringtonePanel, goToRingtoneButton;
    TextView selectedRingtoneText;
    /**
     * prefs is the "MyPref" file opened in onCreate. prefsEditor is the one editor every handler
     * shares, and each handler calls commit itself, so a changed value is written synchronously
     * before the handler returns and is already on disk when the activity is next created.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * checkIcon1 to checkIcon12 pair by number with ringOption1 to ringOption12 and with the
     * twelve sound files in the same order. The switch ImageViews only show state; the int flags
     * below hold it.
     */
    ImageView checkIcon1, checkIcon2, checkIcon3, checkIcon4, checkIcon5,
              checkIcon6, checkIcon7, checkIcon8, checkIcon9, checkIcon10,
              checkIcon11, checkIcon12, imgSwitch, titleSwitch,
              contentSwitch, notifySwitch, lockscreenSwitch,
              soundSwitch;


    LinearLayout advertPanel1, advertPanel2,
                 openAccessButton, contentOptionsPanel,
                 soundMorePanel, usageDialog, backButton;
    private AdView bannerAd;

    TextView accessStatusText, visitText, closeText;
    LinearLayout adCover;
    /**
     * One player serves every sound preview. Each option handler resets it before loading a new
     * file, and onDestroy releases it, after which it must not be used.
     */
    final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * pendingAction is 0 for none, 1 after advertPanel1 and 2 after advertPanel2, and
     * handlePendingAction reads it. imgOn, titleOn, contentOn, soundOn and notifyAppOn are 0/1
     * copies of the switches, loaded from prefs in onCreate and flipped by the listeners. The
     * lockscreen listener reads prefs, not lockscreenOn. bannerRetries counts failed banner loads
     * and picks the next ad unit id.
     */
    int pendingAction = 0, lockscreenOn = 0 , bannerRetries = 0, imgOn=0, titleOn=0, contentOn=0, notifyAppOn=1;
    /**
     * Preloaded in each onResume and shown by showResumeInterstitial. It is set back to null when
     * the ad is dismissed or fails to show, so the next request loads a new ad instead of showing
     * a used one.
     */
    InterstitialAd resumeInterstitialAd;
    TextView dialogText, cancelUsageButton, nextUsageButton, cancelButton;
    /**
     * Set by the impression callback of resumeInterstitialAd. onResume reads it and clears it, so
     * each impression leads to exactly one call of handlePendingAction.
     */
    boolean adImpressed = false;
    // Each settings screen that onResume opens is opened once per visit, so coming back without
    // granting does not reopen it.
    boolean usageAccessAsked = false, writeSettingsAsked = false;
    /**
     * Holds the ad loaded by the "Visit Advert" flow. It is kept apart from resumeInterstitialAd
     * so that its dismissal callback can open the notification listener settings while the resume
     * ad's callbacks only clear their field.
     */
    InterstitialAd interstitialAd;
    int soundOn=0; 
    private String logTag = "MainActivity";
    LinearLayout ringOption1,ringOption2,ringOption3,ringOption4,
                 ringOption5,ringOption6,ringOption7,ringOption8,
                 ringOption9,ringOption10,ringOption11,ringOption12;

    /**
     * Checks the usage stats app op for this process's uid. MODE_ALLOWED counts as granted.
     * MODE_DEFAULT falls back to whether the PACKAGE_USAGE_STATS permission is held. Any other
     * mode, or any exception, counts as not granted. The notify switch and onActivityResult use
     * this check; onResume uses isUsageAccessGranted, which treats MODE_DEFAULT as not granted.
     */
    private boolean hasUsageStatsAccess() {
        try {
            AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());
            if (mode == AppOpsManager.MODE_DEFAULT) {
                return (checkCallingOrSelfPermission(android.Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
            } else if (mode == AppOpsManager.MODE_ALLOWED) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Flips the in-app notification setting in four places at once: the notifyAppOn flag, the
     * switch image, the "nsapp" preference and NotifySettings.notifyInApp. Callers check usage
     * access first, because the notify switch only reaches this method when hasUsageStatsAccess is
     * true.
     */
    private void toggleNotifyInApp() {
        try {
            if (notifyAppOn == 0) {
                notifySwitch.setImageResource(R.drawable.switch_on);
                notifyAppOn = 1;
                prefsEditor.putBoolean("nsapp", true);
                NotifySettings.notifyInApp = true;
            } else {
                notifySwitch.setImageResource(R.drawable.switch_off);
                notifyAppOn = 0;
                prefsEditor.putBoolean("nsapp", false);
                NotifySettings.notifyInApp = false;
            }
            // One commit covers both branches, so the stored "nsapp" matches the static field
            // whichever way the flag moved.
            prefsEditor.commit();
        } catch (Exception e) {
            // Ignore any exception
        }
    }

    /**
     * Returns true only on Android M or later when this app may write system settings. Below M it
     * returns false and opens nothing. onResume calls it only for the side effect of opening the
     * screen, and only once usage access is granted.
     */
    private boolean hasWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            }
            // When writing is not yet allowed, the write settings screen opens as a side effect,
            // the first time only, and false is returned.
            if (!writeSettingsAsked) {
                writeSettingsAsked = true;
                openWriteSettings();
            }
            return false;
        }
        return false;
    }

    /**
     * Installs the twelve sound option handlers. Each runs the same steps and differs only in its
     * check icon, its asset file and its label. Steps: clear all check marks, stop any preview,
     * mark the tapped option, load and play the asset on the notification stream, save its name
     * under "bell" and in NotifySettings.bellFile, then clear the system default notification
     * sound.
     */
    private void setupRingtoneListeners() {
        ringOption1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing every icon first leaves only the tapped option checked, whichever
                // option was checked before.
                resetCheckmarks();
                // A preview still playing is stopped so that two taps in a row never overlap.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                checkIcon1.setImageResource(R.drawable.checked);
                try {
                    // reset returns the player to the idle state, the only state in which
                    // setDataSource is allowed. This holds whether it was stopped, had finished or
                    // never played.
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    // openFd gives a descriptor into the packaged file plus an offset and a
                    // length, which is why all three values are passed to setDataSource below.
                    AssetFileDescriptor afd = getAssets().openFd("aurora.mp3");
                    NotifySettings.bellFile = "aurora.mp3";
                    selectedRingtoneText.setText("Aurora");
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // The descriptor can be closed once setDataSource has taken it, because the
                    // player keeps its own reference to the file.
                    afd.close();
                    // prepare is synchronous, so start runs only once the file is ready; an
                    // IOException at any step skips the remaining steps through the catch below.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    // The stored file name is what onCreate later turns back into the label and
                    // the check mark, for example "aurora.mp3" into "Aurora".
                    prefsEditor.putString("bell", "aurora.mp3");
                    prefsEditor.commit();
                    // Every pick also clears the system default notification sound. Without write
                    // settings access the exception is swallowed inside resetRingtone.
                    resetRingtone();
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Same steps as the first option, with bamboo.mp3, label "Bamboo" and the second check
        // icon; bamboo.mp3 is also the first-run default written in onCreate.
        ringOption2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetCheckmarks();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                checkIcon2.setImageResource(R.drawable.checked);
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    AssetFileDescriptor afd = getAssets().openFd("bamboo.mp3");
                    NotifySettings.bellFile = "bamboo.mp3";
                    selectedRingtoneText.setText("Bamboo");
                    mediaPlayer.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    prefsEditor.putString("bell", "bamboo.mp3");
                    prefsEditor.commit();
                    resetRingtone();
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Same steps with chord.mp3, label "Chord" and checkIcon3.
        ringOption3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetCheckmarks();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                checkIcon3.setImageResource(R.drawable.checked);
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    AssetFileDescriptor afd = getAssets().openFd("chord.mp3");
                    NotifySettings.bellFile = "chord.mp3";
                    selectedRingtoneText.setText("Chord");
                    mediaPlayer.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    prefsEditor.putString("bell", "chord.mp3");
                    prefsEditor.commit();
                    resetRingtone();
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Same steps with circles.mp3, label "Circles" and checkIcon4.
        ringOption4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetCheckmarks();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                checkIcon4.setImageResource(R.drawable.checked);
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    AssetFileDescriptor afd = getAssets().openFd("circles.mp3");
                    NotifySettings.bellFile = "circles.mp3";
                    selectedRingtoneText.setText("Circles");
                    mediaPlayer.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    prefsEditor.putString("bell", "circles.mp3");
                    prefsEditor.commit();
                    resetRingtone();
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
            }
        });

        ringOption5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetCheckmarks();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                checkIcon5.setImageResource(R.drawable.checked);
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    AssetFileDescriptor afd = getAssets().openFd("complete.mp3");
                    NotifySettings.bellFile = "complete.mp3";
                    selectedRingtoneText.setText("Complete");
                    mediaPlayer.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    prefsEditor.putString("bell", "complete.mp3");
                    prefsEditor.commit();
                    resetRingtone();
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Same steps with hello.mp3, label "Hello" and checkIcon6.
        ringOption6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetCheckmarks();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                checkIcon6.setImageResource(R.drawable.checked);
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    AssetFileDescriptor afd = getAssets().openFd("hello.mp3");
                    NotifySettings.bellFile = "hello.mp3";
                    selectedRingtoneText.setText("Hello");
                    mediaPlayer.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    prefsEditor.putString("bell", "hello.mp3");
                    prefsEditor.commit();
                    resetRingtone();
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
            }
        });

        ringOption7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetCheckmarks();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                checkIcon7.setImageResource(R.drawable.checked);
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    AssetFileDescriptor afd = getAssets().openFd("input.mp3");
                    NotifySettings.bellFile = "input.mp3";
                    selectedRingtoneText.setText("Input");
                    mediaPlayer.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    prefsEditor.putString("bell", "input.mp3");
                    prefsEditor.commit();
                    resetRingtone();
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
            }
        });

        ringOption8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetCheckmarks();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                checkIcon8.setImageResource(R.drawable.checked);
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    AssetFileDescriptor afd = getAssets().openFd("keys.mp3");
                    NotifySettings.bellFile = "keys.mp3";
                    selectedRingtoneText.setText("Keys");
                    mediaPlayer.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    prefsEditor.putString("bell", "keys.mp3");
                    prefsEditor.commit();
                    resetRingtone();
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Same steps with note.mp3, label "Note" and checkIcon9.
        ringOption9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetCheckmarks();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                checkIcon9.setImageResource(R.drawable.checked);
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    AssetFileDescriptor afd = getAssets().openFd("note.mp3");
                    NotifySettings.bellFile = "note.mp3";
                    selectedRingtoneText.setText("Note");
                    mediaPlayer.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    prefsEditor.putString("bell", "note.mp3");
                    prefsEditor.commit();
                    resetRingtone();
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
            }
        });

        ringOption10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetCheckmarks();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                checkIcon10.setImageResource(R.drawable.checked);
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    AssetFileDescriptor afd = getAssets().openFd("popcorn.mp3");
                    NotifySettings.bellFile = "popcorn.mp3";
                    selectedRingtoneText.setText("Popcorn");
                    mediaPlayer.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    prefsEditor.putString("bell", "popcorn.mp3");
                    prefsEditor.commit();
                    resetRingtone();
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
            }
        });

        ringOption11.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetCheckmarks();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                checkIcon11.setImageResource(R.drawable.checked);
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    AssetFileDescriptor afd = getAssets().openFd("pulse.mp3");
                    NotifySettings.bellFile = "pulse.mp3";
                    selectedRingtoneText.setText("Pulse");
                    mediaPlayer.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    prefsEditor.putString("bell", "pulse.mp3");
                    prefsEditor.commit();
                    resetRingtone();
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Same steps with synth.mp3, label "Synth" and checkIcon12, the last of the twelve
        // options.
        ringOption12.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetCheckmarks();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                checkIcon12.setImageResource(R.drawable.checked);
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    AssetFileDescriptor afd = getAssets().openFd("synth.mp3");
                    NotifySettings.bellFile = "synth.mp3";
                    selectedRingtoneText.setText("Synth");
                    mediaPlayer.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    prefsEditor.putString("bell", "synth.mp3");
                    prefsEditor.commit();
                    resetRingtone();
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Commit the changes after setting up all listeners.
        prefsEditor.commit();
    }

    /**
     * Builds a new animation on each call that starts the view one full parent width to the right
     * (1.0 relative to parent) and moves it to its place (0.0) in 200 ms, speeding up as it goes.
     * The vertical position never changes.
     */
    private Animation slideInAnimation() {
        Animation slideIn = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        slideIn.setDuration(200);
        slideIn.setInterpolator(new AccelerateInterpolator());
        return slideIn;
    }

    /**
     * Reports usage access from the app op alone, for this package's uid. MODE_DEFAULT counts as
     * not granted here, unlike in hasUsageStatsAccess. If the package's own info cannot be found,
     * it returns false.
     */
    private boolean isUsageAccessGranted() {
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            int mode = AppOpsManager.MODE_ALLOWED;
            // mode starts at MODE_ALLOWED, so at KITKAT and below this method returns true without
            // asking AppOpsManager.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
            }
            return (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Wires the two controls that open and close the sound picker. Opening tries to show an
     * interstitial first, and the panel appears whether or not the ad loads.
     */
    private void setupPanelListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only take action if the ringtone panel is visible.
                if (ringtonePanel.getVisibility() == View.VISIBLE) {
                    ringtonePanel.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                    ringtonePanel.startAnimation(slideOutAnimation());
                }
            }
        });

        goToRingtoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts a new ad load, so nothing appears until that load succeeds or
                // fails.
                AdRequest request = new AdRequest.Builder().build();
                InterstitialAd.load(MainActivity.this, getResources().getString(R.string.Interstitial), request,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd ad) {
                                // The panel is made visible before the ad is shown, so it is
                                // already in place when the ad is dismissed.
                                ringtonePanel.setVisibility(View.VISIBLE);
                                ringtonePanel.startAnimation(slideInAnimation());
                                backButton.setVisibility(View.VISIBLE);
                                ad.show(MainActivity.this);
                                Log.i(logTag, "onAdLoaded");
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError adErr) {
                                // On a failed load the panel opens anyway, so the sound picker
                                // still works when no ad is available.
                                ringtonePanel.setVisibility(View.VISIBLE);
                                ringtonePanel.startAnimation(slideInAnimation());
                                backButton.setVisibility(View.VISIBLE);
                                adErr.toString();
                            }
                        });
            }
        });
    }

    /**
     * Hides the ad cover, then opens this app's page in the system write-settings screen. The
     * "package:" URI selects the page. At exactly KITKAT no screen is opened.
     */
    private void openWriteSettings() {
        adCover.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }


    /**
     * Opens the usage access list with request code 99889; onActivityResult flips the notify
     * switch on return if access was granted. If starting the screen throws, a toast is shown
     * instead.
     */
    private void openUsageAccessSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(intent, 99889);
        } catch (Exception e) {
            Toast.makeText(this, "Device Android version not support.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reverse of slideInAnimation: the view moves from its place (0.0) to one parent width right
     * (1.0) in 200 ms. It is started after the panel is set to GONE.
     */
    private Animation slideOutAnimation() {
        Animation slideOut = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        slideOut.setDuration(200);
        slideOut.setInterpolator(new AccelerateInterpolator());
        return slideOut;
    }

    /**
     * Installs the listeners for the notification option switches and for the access button. The
     * image, title and content switches share one pattern: flip the 0/1 flag and the image, then
     * write the matching pref key ("img", "title", "content") and NotifySettings field, then
     * commit.
     */
    void setupSwitchListeners() {
        // Listener for imgSwitch
        imgSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips first and the second if reads the new value. For example, imgOn 0
                // becomes 1, so "img" is stored as true and NotifySettings.showImage becomes true.
                if (imgOn == 0) {
                    imgSwitch.setImageResource(R.drawable.switch_on);
                    imgOn = 1;
                } else {
                    imgSwitch.setImageResource(R.drawable.switch_off);
                    imgOn = 0;
                }
                if (imgOn == 1) {
                    prefsEditor.putBoolean("img", true);
                    NotifySettings.showImage = true;
                } else {
                    prefsEditor.putBoolean("img", false);
                    NotifySettings.showImage = false;
                }
                prefsEditor.commit();
            }
        });

        // Listener for titleSwitch
        titleSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (titleOn == 0) {
                    titleSwitch.setImageResource(R.drawable.switch_on);
                    titleOn = 1;
                } else {
                    titleSwitch.setImageResource(R.drawable.switch_off);
                    titleOn = 0;
                }
                if (titleOn == 1) {
                    prefsEditor.putBoolean("title", true);
                    NotifySettings.showTitle = true;
                } else {
                    prefsEditor.putBoolean("title", false);
                    NotifySettings.showTitle = false;
                }
                prefsEditor.commit();
            }
        });

        // Listener for contentSwitch
        contentSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contentOn == 0) {
                    contentSwitch.setImageResource(R.drawable.switch_on);
                    contentOn = 1;
                } else {
                    contentSwitch.setImageResource(R.drawable.switch_off);
                    contentOn = 0;
                }
                if (contentOn == 1) {
                    prefsEditor.putBoolean("content", true);
                    NotifySettings.showContent = true;
                } else {
                    prefsEditor.putBoolean("content", false);
                    NotifySettings.showContent = false;
                }
                prefsEditor.commit();
            }
        });

        // Listener for soundSwitch
        soundSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Turning sound on shows the extra sound options and clears the system default
                    // notification sound. The prefs commit comes before the system change, so the
                    // app setting sticks even if that call throws and is ignored.
                    if (soundOn == 0) {
                        soundSwitch.setImageResource(R.drawable.switch_on);
                        soundOn = 1;
                        soundMorePanel.setVisibility(View.VISIBLE);
                        prefsEditor.putBoolean("ns", true);
                        NotifySettings.soundEnabled = true;
                        prefsEditor.commit();
                        RingtoneManager.setActualDefaultRingtoneUri(MainActivity.this, RingtoneManager.TYPE_NOTIFICATION, null);
                    } else {
                        soundSwitch.setImageResource(R.drawable.switch_off);
                        soundOn = 0;
                        soundMorePanel.setVisibility(View.GONE);
                        prefsEditor.putBoolean("ns", false);
                        NotifySettings.soundEnabled = false;
                        prefsEditor.commit();
                        // Turning sound off restores the system sound saved in "ring_device" on
                        // first run. The stored text "null" means no sound was set then, so null
                        // is passed back; any other text is parsed as a Uri.
                        String ringDevice = prefs.getString("ring_device", "");
                        RingtoneManager.setActualDefaultRingtoneUri(MainActivity.this, RingtoneManager.TYPE_NOTIFICATION, ringDevice.equals("null") ? null : Uri.parse(ringDevice));
                    }
                } catch (Exception e) {
                    // Ignore exception
                }
            }
        });

        // Listener for notifySwitch
        notifySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The in-app switch only toggles while usage access is held. Otherwise the
                // explaining dialog opens; its Next button leads to openUsageAccessSettings, and
                // onActivityResult does the toggle on return.
                if (hasUsageStatsAccess()) {
                    toggleNotifyInApp();
                } else {
                    usageDialog.setVisibility(View.VISIBLE);
                }
            }
        });

        // Listener for openAccessButton
        openAccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // accessStatusText doubles as state: refreshNotificationStatus writes "Enabled" or
                // "Disabled" into it. When enabled, the listener settings open directly with
                // request code 95635. Otherwise the ad cover opens with the visit button reset to
                // "Visit Advert", and loadVisitAd opens those settings after its ad is dismissed.
                if (accessStatusText.getText().equals("Enabled")) {
                    Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    startActivityForResult(intent, 95635);
                } else {
                    adCover.setVisibility(View.VISIBLE);
                    visitText.setTextColor(-15169028);
                    visitText.setText("Visit Advert");
                }
            }
        });
    }

    /**
     * Request code 123 leads onActivityResult to finish this activity on return. When the overlay
     * permission is already held, or below M where it needs no grant at runtime,
     * MyApplication.permissionsReady is set to true right away.
     */
    public void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                startActivityForResult(
                        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())),
                        123);
            } else {
                MyApplication.permissionsReady = true;
            }
        } else {
            MyApplication.permissionsReady = true;
        }
    }

    /**
     * Sets all twelve sound icons to unchecked. Each option handler calls it before marking its
     * own icon.
     */
    void resetCheckmarks() {
        checkIcon1.setImageResource(R.drawable.uncheck);
        checkIcon2.setImageResource(R.drawable.uncheck);
        checkIcon3.setImageResource(R.drawable.uncheck);
        checkIcon4.setImageResource(R.drawable.uncheck);
        checkIcon5.setImageResource(R.drawable.uncheck);
        checkIcon6.setImageResource(R.drawable.uncheck);
        checkIcon7.setImageResource(R.drawable.uncheck);
        checkIcon8.setImageResource(R.drawable.uncheck);
        checkIcon9.setImageResource(R.drawable.uncheck);
        checkIcon10.setImageResource(R.drawable.uncheck);
        checkIcon11.setImageResource(R.drawable.uncheck);
        checkIcon12.setImageResource(R.drawable.uncheck);
    }

    /**
     * Runs from onResume after an ad impression. If listener access is still "Disabled",
     * pendingAction is cleared and the listener settings open, so neither panel is hidden.
     * Otherwise the panel whose tap led to the ad (1 or 2) is hidden. Either way the visit label
     * is reset and the ad cover closes.
     */
    void handlePendingAction() {
        if (accessStatusText.getText().equals("Disabled")) {
            pendingAction = 0;
            startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 95635);
        }
        if (pendingAction == 1) {
            advertPanel1.setVisibility(View.GONE);
        }
        if (pendingAction == 2) {
            advertPanel2.setVisibility(View.GONE);
        }
        visitText.setTextColor(-15169028);
        visitText.setText("Visit Advert");
        adCover.setVisibility(View.GONE);
    }

    /**
     * Attaches callbacks to the current resumeInterstitialAd, so the field must be non-null when
     * this is called. Dismissal or a failed show sets the field to null, and an impression sets
     * adImpressed for onResume to act on.
     */
    void setInterstitialCallback() {
        resumeInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                // No additional action.
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                resumeInterstitialAd = null;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adErr) {
                // Called when ad fails to show.
                Log.e(logTag, "Ad failed to show fullscreen content.");
                resumeInterstitialAd = null;
            }

            @Override
            public void onAdImpression() {
                adImpressed = true;
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
            }
        });
    }

    /**
     * Loads an interstitial for the "Visit Advert" button and shows it as soon as it arrives. Its
     * dismissal closes the ad cover, resets the label and opens the notification listener settings
     * (request 95635). A failed load clears the field and calls this method again, so loading
     * repeats until one succeeds. Meanwhile the label stays "Please Wait...", which blocks further
     * clicks.
     */
    void loadVisitAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,
                getString(R.string.Interstitial),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        interstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdClicked() {
                                        // No action needed.
                                    }

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Clear ad and open notification listener settings.
                                        interstitialAd = null;
                                        adCover.setVisibility(View.GONE);
                                        visitText.setTextColor(-15169028);
                                        visitText.setText("Visit Advert");
                                        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                                        startActivityForResult(intent, 95635);
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adE) {
                                        // Ad failed to show.
                                        Log.e("TAG", "Ad failed to show fullscreen content.");
                                        interstitialAd = null;
                                    }

                                    @Override
                                    public void onAdImpression() {
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Ad showed fullscreen content.
                                    }
                                });
                        Log.i("zzz", "onAdLoaded");
                        // The callback is attached before show, so the dismissal step above runs
                        // for this ad.
                        interstitialAd.show(MainActivity.this);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdE) {
                        loadAdE.toString();
                        interstitialAd = null;
                        // The retry starts at once and shares no counter with anything else; its
                        // only stop is a successful load.
                        loadVisitAd();
                    }
                });
    }

    /**
     * Sets the system default notification sound to none. This needs write settings access, and
     * any exception, such as a missing grant, is ignored.
     */
    void resetRingtone() {
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, null);
        } catch (Exception e) {
            // Ignore any exception
        }
    }

    /**
     * Shows the ad preloaded by onResume if one is ready, with callbacks attached first; otherwise
     * loads one and shows it on arrival. Both paths return before the ad is on screen, so the
     * caller's pendingAction is stored before any impression can be reported.
     */
    void showResumeInterstitial() {
        if (resumeInterstitialAd != null) {
            setInterstitialCallback();
            resumeInterstitialAd.show(this);
        } else {
            loadAndShowInterstitial();
        }
    }

    /**
     * Clears the resume ad, loads a new one, attaches callbacks and shows it once loaded. Like
     * loadVisitAd, a failed load calls this method again, so it retries until a load succeeds.
     */
    void loadAndShowInterstitial() {
        resumeInterstitialAd = null;
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,
                getResources().getString(R.string.Interstitial),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        resumeInterstitialAd = ad;
                        setInterstitialCallback();
                        resumeInterstitialAd.show(MainActivity.this);
                        Log.i(logTag, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adErr) {
                        adErr.toString();
                        loadAndShowInterstitial();
                    }
                });
    }

    /**
     * Listener access counts as granted when this package is among the enabled notification
     * listener packages. The result goes into accessStatusText, which other methods compare as
     * text, and into the visibility of the content options. When enabled, it also goes on to the
     * overlay permission step.
     */
    void refreshNotificationStatus() {
        if (NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName())) {
            accessStatusText.setText("Enabled");
            contentOptionsPanel.setVisibility(View.VISIBLE);
            requestOverlayPermission();
        } else {
            accessStatusText.setText("Disabled");
            contentOptionsPanel.setVisibility(View.GONE);
        }
        for (String s : NotificationManagerCompat.getEnabledListenerPackages(this)) {
        }
        getPackageName();
    }

    /**
     * Handles returns from the settings screens this activity opened with a request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A return from the overlay screen (request 123) on M or later finishes this activity
        // whatever the user chose.
        if (requestCode == 123 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            finish();
        }
        // Returning from usage access settings (request 99889) flips the in-app notification
        // switch once access is granted.
        if (requestCode == 99889 && hasUsageStatsAccess()) {
            toggleNotifyInApp();
        }
        // The usage dialog is hidden after every result, whatever the request code, so it never
        // stays open over the screen.
        usageDialog.setVisibility(View.GONE);
    }

    /**
     * Binds the views and installs their listeners. prefs and prefsEditor must be set before any
     * handler that writes settings can run, and they are, because setupRingtoneListeners and
     * setupSwitchListeners are called only after they are assigned. A first run seeds default
     * settings; later runs restore the sound label and check mark. Every run then restores the
     * switch images and flags from prefs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // Initialize primary advert panels and their text views.
        advertPanel1 = findViewById(R.id.advertClick1);
        advertPanel2 = findViewById(R.id.advertClick2);
        adCover = findViewById(R.id.adverCover);
        visitText = findViewById(R.id.visit);
        closeText = findViewById(R.id.close);
        bannerRetries = 0;

        // Set up the click listener for the visitText.
        visitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is the guard: it becomes "Please Wait..." at once, so further taps do
                // nothing until an ad callback puts "Visit Advert" back.
                if (visitText.getText().toString().equals("Visit Advert")) {
                    visitText.setTextColor(-2829100);
                    visitText.setText("Please Wait...");
                    loadVisitAd();
                }
            }
        });

        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adCover.setVisibility(View.GONE);
            }
        });

        // Devices on this list are served test ads; the configuration is applied before initialize
        // and before the banner's first request.
        List<String> testDeviceIds = Arrays.asList(
                "1CF5742A700794D887D426D9815A6702",
                "7948A168A9CF499FCF61772437A34047",
                "604923C9D638C9375FB2A68A077F65C2",
                "EF7B6D28142F3CD3667F3BE25D229DF1"
        );
        RequestConfiguration configuration = new RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds)
                .build();
        MobileAds.setRequestConfiguration(configuration);
        MobileAds.initialize(this);

        bannerAd = findViewById(R.id.adView);
        // Each failed banner load switches the ad unit id and loads again. Trace: first failure,
        // bannerRetries 0, uses the "middle" id and becomes 1; second failure uses the "normal" id
        // and becomes 2; every later failure uses "middle" again. The retries have no upper limit.
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adErr) {
                super.onAdFailedToLoad(adErr);
                if (bannerRetries == 1) {
                    bannerAd.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id_normal));
                } else {
                    bannerAd.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id_middle));
                }
                bannerRetries++;
                AdRequest newRequest = new AdRequest.Builder().build();
                bannerAd.loadAd(newRequest);
                adErr.getMessage();
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);

        prefs = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        mainScroll = findViewById(R.id.scMain);
        ringScroll = findViewById(R.id.scrRing);
        openAccessButton = findViewById(R.id.openAccess);
        accessStatusText = findViewById(R.id.statusAccess);
        contentOptionsPanel = findViewById(R.id.contentOptions);
        selectedRingtoneText = findViewById(R.id.showSelectedRinginMenu);
        imgSwitch = findViewById(R.id.img_show);
        titleSwitch = findViewById(R.id.title_show);
        contentSwitch = findViewById(R.id.content_show);
        notifySwitch = findViewById(R.id.notify_in_app);
        soundSwitch = findViewById(R.id.sound_notify);
        soundMorePanel = findViewById(R.id.show_sound_more);
        lockscreenSwitch = findViewById(R.id.chk_lockscreen);
        goToRingtoneButton = findViewById(R.id.go_to_ringtone);
        ringtonePanel = findViewById(R.id.panelRingtone);
        backButton = findViewById(R.id.btnBack);
        cancelButton = findViewById(R.id.NVCancel);
        // The cancel button, the back button and the sound panel start hidden. The back button's
        // visibility later tells onKeyDown whether the panel is open.
        cancelButton.setVisibility(View.GONE);
        backButton.setVisibility(View.GONE);
        ringtonePanel.setVisibility(View.GONE);

        ringOption1 = findViewById(R.id.reng1);
        ringOption2 = findViewById(R.id.reng2);
        ringOption3 = findViewById(R.id.reng3);
        ringOption4 = findViewById(R.id.reng4);
        ringOption5 = findViewById(R.id.reng5);
        ringOption6 = findViewById(R.id.reng6);
        ringOption7 = findViewById(R.id.reng7);
        ringOption8 = findViewById(R.id.reng8);
        ringOption9 = findViewById(R.id.reng9);
        ringOption10 = findViewById(R.id.reng10);
        ringOption11 = findViewById(R.id.reng11);
        ringOption12 = findViewById(R.id.reng12);

        checkIcon1 = findViewById(R.id.chk1);
        checkIcon2 = findViewById(R.id.chk2);
        checkIcon3 = findViewById(R.id.chk3);
        checkIcon4 = findViewById(R.id.chk4);
        checkIcon5 = findViewById(R.id.chk5);
        checkIcon6 = findViewById(R.id.chk6);
        checkIcon7 = findViewById(R.id.chk7);
        checkIcon8 = findViewById(R.id.chk8);
        checkIcon9 = findViewById(R.id.chk9);
        checkIcon10 = findViewById(R.id.chk10);
        checkIcon11 = findViewById(R.id.chk11);
        checkIcon12 = findViewById(R.id.chk12);

        // Set up click listeners for the ringtone panel and its back button
        setupPanelListeners();

        // Set up ringtone listeners
        setupRingtoneListeners();
        // "setting" marks that defaults were written. On first run the image, title, content,
        // sound and in-app switches are stored as on, the lockscreen as off, and the sound as
        // bamboo.mp3. The current system notification sound is also saved before it is cleared.
        if (!prefs.getBoolean("setting", false)) {
            prefsEditor.putBoolean("setting", true);
            prefsEditor.putBoolean("img", true);
            prefsEditor.putBoolean("title", true);
            prefsEditor.putBoolean("content", true);
            prefsEditor.putBoolean("ns", true);
            prefsEditor.putBoolean("nsapp", true);
            prefsEditor.putString("bell", "bamboo.mp3");
            prefsEditor.putBoolean("lockscreen", false);
            prefsEditor.putString("wallpaper", "3");
            try {
                // The system default is saved before resetRingtone clears it, so that turning the
                // sound switch off can later put it back.
                Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
                // String.valueOf turns a null Uri into the text "null", which the sound switch
                // later restores as no sound.
                prefsEditor.putString("ring_device", String.valueOf(defaultRingtoneUri));
                resetRingtone();
            } catch (Exception e) {
                // Ignore exception
            }
            prefsEditor.commit();
        } else {
            // Turns the stored file name into the label by cutting ".mp3" and upper-casing the
            // first letter. For example "popcorn.mp3" becomes "popcorn", then "Popcorn", which
            // then selects checkIcon10 below.
            String bellName = prefs.getString("bell", "bamboo.mp3")
                    .replace(".mp3", "");
            bellName = bellName.substring(0, 1).toUpperCase() + bellName.substring(1);
            selectedRingtoneText.setText(bellName);
            checkIcon1.setImageResource(R.drawable.uncheck);

            // The label text chooses the check mark. A stored name that matches none of the twelve
            // labels falls to default and marks nothing.
            switch (bellName) {
                case "Aurora":
                    checkIcon1.setImageResource(R.drawable.checked);
                    break;
                case "Bamboo":
                    checkIcon2.setImageResource(R.drawable.checked);
                    break;
                case "Chord":
                    checkIcon3.setImageResource(R.drawable.checked);
                    break;
                case "Circles":
                    checkIcon4.setImageResource(R.drawable.checked);
                    break;
                case "Complete":
                    checkIcon5.setImageResource(R.drawable.checked);
                    break;
                case "Hello":
                    checkIcon6.setImageResource(R.drawable.checked);
                    break;
                case "Input":
                    checkIcon7.setImageResource(R.drawable.checked);
                    break;
                case "Keys":
                    checkIcon8.setImageResource(R.drawable.checked);
                    break;
                case "Note":
                    checkIcon9.setImageResource(R.drawable.checked);
                    break;
                case "Popcorn":
                    checkIcon10.setImageResource(R.drawable.checked);
                    break;
                case "Pulse":
                    checkIcon11.setImageResource(R.drawable.checked);
                    break;
                case "Synth":
                    checkIcon12.setImageResource(R.drawable.checked);
                    break;
                default:
                    break;
            }
        }
        // Each switch image and flag is restored from prefs. The fallbacks apply only when a key
        // is missing: true for img, title, content and ns, false for nsapp and lockscreen.
        if (prefs.getBoolean("img", true)) {
            imgSwitch.setImageResource(R.drawable.switch_on);
            imgOn = 1;
        } else {
            imgSwitch.setImageResource(R.drawable.switch_off);
            imgOn = 0;
        }
        if (prefs.getBoolean("title", true)) {
            titleSwitch.setImageResource(R.drawable.switch_on);
            titleOn = 1;
        } else {
            titleSwitch.setImageResource(R.drawable.switch_off);
            titleOn = 0;
        }
        if (prefs.getBoolean("content", true)) {
            contentSwitch.setImageResource(R.drawable.switch_on);
            contentOn = 1;
        } else {
            contentSwitch.setImageResource(R.drawable.switch_off);
            contentOn = 0;
        }
        // The extra sound panel is hidden only when sound is off; when on, it keeps the visibility
        // set in the layout.
        if (prefs.getBoolean("ns", true)) {
            soundSwitch.setImageResource(R.drawable.switch_on);
            soundOn = 1;
        } else {
            soundSwitch.setImageResource(R.drawable.switch_off);
            soundOn = 0;
            soundMorePanel.setVisibility(View.GONE);
        }

        // The fallback here is false, while first run stores "nsapp" as true, so the switch shows
        // off only for a missing key written by neither path.
        if (prefs.getBoolean("nsapp", false)) {
            notifySwitch.setImageResource(R.drawable.switch_on);
            notifyAppOn = 1;
        } else {
            notifySwitch.setImageResource(R.drawable.switch_off);
            notifyAppOn = 0;
        }

        if (prefs.getBoolean("lockscreen", false)) {
            lockscreenSwitch.setImageResource(R.drawable.switch_on);
            lockscreenOn = 1;
        } else {
            lockscreenSwitch.setImageResource(R.drawable.switch_off);
            lockscreenOn = 0;
        }

        // Request code 1 is the one checked in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.SYSTEM_ALERT_WINDOW") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.SYSTEM_ALERT_WINDOW"}, 1);
        }
        // From LOLLIPOP on, the window draws its own system bar background and drops translucency,
        // which lets the status bar take the primary colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        usageDialog = findViewById(R.id.dialogUsageAccess);
        dialogText = findViewById(R.id.dialogText);
        nextUsageButton = findViewById(R.id.btnNextUsage);
        // The dialog string is parsed as HTML, so markup inside the resource shows as formatted
        // text.
        dialogText.setText(Html.fromHtml(getString(R.string.dialogText)));
        cancelUsageButton = findViewById(R.id.btnCancelUsage);
        // Setup listeners for usage access dialog.
        cancelUsageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                usageDialog.setVisibility(View.GONE);
            }
        });
        nextUsageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUsageAccessSettings();
            }
        });

        // Both scroll views get the library's over-scroll effect.
        OverScrollDecoratorHelper.setUpOverScroll(mainScroll);
        OverScrollDecoratorHelper.setUpOverScroll(ringScroll);

        // Set up listeners for all the switches
        setupSwitchListeners();

        Log.i("lockscreen", prefs.getBoolean("lockscreen", false) + "");
        // The lockscreen switch reads its current state from prefs, not from lockscreenOn, flips
        // it, and mirrors the new value into NotifySettings.lockscreenEnabled. The log lines print
        // the value before the write.
        lockscreenSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.getBoolean("lockscreen", false)) {
                    lockscreenSwitch.setImageResource(R.drawable.switch_off);
                    Log.i("lockscreen", prefs.getBoolean("lockscreen", false) + "");
                    prefsEditor.putBoolean("lockscreen", false);
                    NotifySettings.lockscreenEnabled = false;
                } else {
                    lockscreenSwitch.setImageResource(R.drawable.switch_on);
                    Log.i("lockscreen", prefs.getBoolean("lockscreen", false) + "");
                    prefsEditor.putBoolean("lockscreen", true);
                    NotifySettings.lockscreenEnabled = true;
                }
                prefsEditor.commit();
            }
        });

        // Tapping an advert panel shows an interstitial and records which panel it was. After the
        // ad's impression, the next onResume passes that value to handlePendingAction, which hides
        // this panel.
        advertPanel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResumeInterstitial();
                pendingAction = 1;
            }
        });

        advertPanel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResumeInterstitial();
                pendingAction = 2;
            }
        });
    }


    // Back closes the ringtone panel instead of leaving the app while it is open.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the back button is visible, back closes the sound panel and returns without
        // calling super, so the activity stays open. Other keys, and back with the panel closed,
        // take the default path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backButton.getVisibility() == View.VISIBLE) {
                if (ringtonePanel.getVisibility() == View.VISIBLE) {
                    ringtonePanel.setVisibility(View.GONE);
                    ringtonePanel.startAnimation(slideOutAnimation());
                    backButton.setVisibility(View.GONE);
                }
                return false;
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is released after super.onDestroy. No sound handler can run after this,
        // because the activity is gone.
        mediaPlayer.release();
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, including coming back from settings screens and from
        // full-screen ads.
        super.onResume();
        // The status must be refreshed first, because every check below reads accessStatusText.
        refreshNotificationStatus();

        if (accessStatusText.getText().equals("Enabled")) {
            // The first enabled resume clears the key, so later ones mark the permissions ready.
            if (this.prefs.getBoolean("isFirsTime", true)) {
                prefsEditor.putBoolean("isFirsTime", false).commit();
            } else {
                MyApplication.permissionsReady = true;
            }
            // Usage access is asked for before write settings. The usage screen opens at most once
            // per activity instance; once access is granted, resumes move on to the write settings
            // check.
            if (!isUsageAccessGranted()) {
                if (!usageAccessAsked) {
                    usageAccessAsked = true;
                    startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                }
            } else {
                hasWriteSettings();
            }
        }

        // The old ad reference is dropped before the new load, so a tap during loading falls
        // through to loadAndShowInterstitial instead of showing a used ad.
        resumeInterstitialAd = null;
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,
                getResources().getString(R.string.Interstitial),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        resumeInterstitialAd = ad;
                        Log.i(logTag, "onAdLoaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adErr) {
                        adErr.toString();
                        resumeInterstitialAd = null;
                    }
                });


        // Coming back from a shown interstitial resumes this activity, and the flag set by that
        // ad's impression callback makes this resume run handlePendingAction once.
        if (adImpressed) {
            adImpressed = false;
            handlePendingAction();
        }
    }
}
