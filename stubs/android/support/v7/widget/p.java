/*
 * Stand-in for the shrunk support-library text view that the app was built with; no registry
 * serves it under this name. A plain framework TextView.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class p extends TextView {

	public p(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
