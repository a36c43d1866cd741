/*
 * Writes debug-level log lines tagged with the given class's simple name; logValue appends the
 * value directly to the label.
 */
package tw.com.beltetia.paymentsdk.baseLib;

import android.util.Log;

public class Logger {
    public static void log(Class<?> cls, String message) {
        Log.d(cls.getSimpleName(), message);
    }

    public static void logValue(Class<?> cls, String label, String value) {
        Log.d(cls.getSimpleName(), label + value);
    }
}
