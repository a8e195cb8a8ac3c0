/*
 * A text view subclass whose one-argument constructor passes null attributes to the two-argument
 * one.
 */
package views;

import android.content.Context;
import android.support.v7.widget.p;
import android.util.AttributeSet;

public class ZPTextView extends p {

    public ZPTextView(Context context) {
        this(context, null);
    }

    public ZPTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
