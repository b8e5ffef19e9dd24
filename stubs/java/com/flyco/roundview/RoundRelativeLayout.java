/*
 * Small stand-in for the RoundView library's RoundRelativeLayout (com.flyco.roundview), written for this project
 * from the app's calls; it is not the library's code. A plain RelativeLayout: the rounded-background
 * attributes are not drawn.
 */
package com.flyco.roundview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RoundRelativeLayout extends RelativeLayout {

    public RoundRelativeLayout(Context context) {
        super(context);
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
