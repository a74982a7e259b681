package app.util;

import android.util.Log;

/**
 * Logs exceptions that the screens catch and carry on from.
 */
public class ErrorLogger {

    public static void log(Exception ex) {
        Log.e("Forum", String.valueOf(ex.getMessage()), ex);
    }
}
