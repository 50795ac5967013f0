// Stand-in for a minified RxAndroid name that JDFRouter calls (AndroidSchedulers): hands on to the served rxandroid.
package d.a.i.b;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

public final class a_2 {
    private a_2() { }

    /** AndroidSchedulers.mainThread(). */
    public static Scheduler a() {
        return AndroidSchedulers.mainThread();
    }
}
