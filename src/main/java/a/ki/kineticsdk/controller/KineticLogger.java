/*
 * Thin LogCat wrappers that print only while the public DEBUG flag is true. The tag is
 * String.valueOf of the origin class, for example "class
 * a.ki.kineticsdk.controller.KineticMotionService".
 */
package a.ki.kineticsdk.controller;

import android.util.Log;

public class KineticLogger {

    /**
     * Change this to false or disable LogCat in release mode
     */
    public static boolean DEBUG = true;

    static void info(Class originClass, String message) {
        if (DEBUG) Log.i(String.valueOf(originClass), message);
    }

    static void error(Class originClass, String message) {
        if (DEBUG) Log.e(String.valueOf(originClass), message);
    }

    static void warning(Class originClass, String message) {
        if (DEBUG) Log.w(String.valueOf(originClass), message);
    }

}
