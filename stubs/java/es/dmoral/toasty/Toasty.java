// Stand-in for the Toasty library (not served here): shows plain Android toasts.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public class Toasty {
    // Toast only knows two durations: anything but LENGTH_SHORT (e.g. 3000 ms) becomes LENGTH_LONG.
    private static Toast make(Context c, CharSequence msg, int duration) {
        return Toast.makeText(c, msg, duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
    }

    public static Toast error(Context c, CharSequence m, int d) { return make(c, m, d); }
    public static Toast info(Context c, CharSequence m, int d) { return make(c, m, d); }
    public static Toast info(Context c, CharSequence m, int d, boolean withIcon) { return make(c, m, d); }
    public static Toast warning(Context c, CharSequence m, int d, boolean withIcon) { return make(c, m, d); }
    public static Toast success(Context c, CharSequence m) { return make(c, m, Toast.LENGTH_SHORT); }
    public static Toast success(Context c, CharSequence m, int d) { return make(c, m, d); }
}
