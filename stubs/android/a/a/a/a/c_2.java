// Stand-in for the crash reporting service's starter: no report is sent.
package a.a.a.a;

import android.content.Context;

import com.a.a.a_2;

public class c_2 {

    /** Starts crash reporting with the given kits. */
    public static synchronized void a(Context context, a_2... kits) {
    }
}
