// Stand-in for a minified RxJava 2 name that JDFRouter takes as its open-page callback (io.reactivex.functions.Consumer).
package d.a.l;

import io.reactivex.functions.Consumer;

public interface d_2<T> extends Consumer<T> {
}
