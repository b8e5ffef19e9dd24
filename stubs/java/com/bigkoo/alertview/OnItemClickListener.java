/*
 * Small stand-in for the AlertView library's click listener (com.bigkoo.alertview), written for
 * this project from the app's calls; it is not the library's code.
 */
package com.bigkoo.alertview;

public interface OnItemClickListener {
    /** o is the AlertView; position is the button's index in its array, -1 for cancel. */
    void onItemClick(Object o, int position);
}
