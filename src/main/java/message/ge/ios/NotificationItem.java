/*
 * Holds one captured notification for the lock screen list: the app's icon and label, the large
 * image, the title and text, and the StatusBarNotification whose content intent or package a tap
 * on its row opens.
 */
package message.ge.ios;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.service.notification.StatusBarNotification;

/** A notification kept for the lock screen list. */
public class NotificationItem {

    public Drawable appIcon;
    public String appName;
    public Bitmap largeIcon;
    public String title;
    public String text;
    public boolean expanded;
    public StatusBarNotification sbn;

    public NotificationItem(Drawable appIcon, String appName, Bitmap largeIcon, String title, String text,
                            boolean expanded, StatusBarNotification sbn) {
        this.appIcon = appIcon;
        this.appName = appName;
        this.largeIcon = largeIcon;
        this.title = title;
        this.text = text;
        this.expanded = expanded;
        this.sbn = sbn;
    }
}
