/*
 * Small stand-in for the RoundView library's RoundLinearLayout (com.flyco.roundview), written for this project
 * from the app's calls; it is not the library's code. A plain LinearLayout: the rounded-background
 * attributes are not drawn.
 */
package com.flyco.roundview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RoundLinearLayout extends LinearLayout {

    public RoundLinearLayout(Context context) {
        super(context);
    }

    public RoundLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
