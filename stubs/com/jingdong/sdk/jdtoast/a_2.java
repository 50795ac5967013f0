// Stand-in for the maker's toast SDK (minified name kept as the caller uses it), which is not served: shows the text
// as a plain short Toast.
package com.jingdong.sdk.jdtoast;

import android.content.Context;
import android.widget.Toast;

public final class a_2 {
    private a_2() { }

    public static void h(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
