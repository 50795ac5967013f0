// Stand-in for a minified RxJava 2 name that JDFRouter calls (io.reactivex.schedulers.Schedulers): hands on to rxjava.
package d.a.p;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public final class b_2 {
    private b_2() { }

    /** Schedulers.io(). */
    public static Scheduler a() {
        return Schedulers.io();
    }
}
