/*
 * The display and sound switches live in process-wide statics, so the tests reset every field,
 * loaded included, between cases; otherwise the next ntfservice created would skip reloading them.
 */
package message.ge.ios;

/**
 * The settings that MainActivity writes and ntfservice reads, starting at MyPref's first-start
 * defaults. ntfservice loads them from MyPref once per process.
 */
public class NotifySettings {

    public static boolean loaded = false;
    public static boolean showImage = true;
    public static boolean showTitle = true;
    public static boolean showContent = true;
    public static boolean soundEnabled = true;
    public static boolean notifyInApp = true;
    public static boolean lockscreenEnabled = false;
    public static String bellFile = "bamboo.mp3";
}
