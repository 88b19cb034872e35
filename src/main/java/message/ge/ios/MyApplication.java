/*
 * Application subclass holding one static flag shared across the process.
 */
package message.ge.ios;

import android.app.Application;

public class MyApplication extends Application {

    public static boolean permissionsReady = false;
}
