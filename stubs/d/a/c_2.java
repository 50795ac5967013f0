// Stand-in for a minified RxJava 2 name that JDFRouter calls (io.reactivex.Observable): a thin class handing on to the
// served io.reactivex.rxjava2:rxjava.
package d.a;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Scheduler;

public final class c_2<T> {
    private final Observable<T> observable;

    private c_2(Observable<T> observable) {
        this.observable = observable;
    }

    /** Observable.create. */
    public static <T> c_2<T> a(ObservableOnSubscribe<T> source) {
        return new c_2<>(Observable.create(source));
    }

    /** subscribeOn. */
    public c_2<T> b(Scheduler scheduler) {
        return new c_2<>(observable.subscribeOn(scheduler));
    }

    /** observeOn. */
    public c_2<T> a(Scheduler scheduler) {
        return new c_2<>(observable.observeOn(scheduler));
    }

    /** subscribe. */
    public void a(Observer<? super T> observer) {
        observable.subscribe(observer);
    }
}
