/*
 * Small stand-in for the RoundView library's RoundTextView (com.flyco.roundview), written for this project
 * from the app's calls; it is not the library's code. A plain TextView: the rounded-background
 * attributes are not drawn.
 */
package com.flyco.roundview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RoundTextView extends TextView {

    public RoundTextView(Context context) {
        super(context);
    }

    public RoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
