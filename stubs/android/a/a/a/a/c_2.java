// Stand-in for the crash reporting service's starter: notes the kits started; no report is sent.
package a.a.a.a;

import android.content.Context;

import com.a.a.a_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class c_2 {

    private static final List<a_2> startedKits = new ArrayList<>();

    /** Starts crash reporting with the given kits. */
    public static synchronized void a(Context context, a_2... kits) {
        startedKits.addAll(Arrays.asList(kits));
    }
}
