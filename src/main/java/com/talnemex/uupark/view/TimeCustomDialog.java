/*
 * Builds a date-picking dialog whose chosen date lives in three static fields shared by every
 * Builder, not in the dialog itself. The fields are set to today when the class loads and again by
 * each new Builder. The DatePicker opens on them and writes every change back. The positive button
 * copies the picker's date once more before calling its listener. Callers read Builder.year, month
 * and day in the positive callback. Buttons appear only for texts that were set, negative first.
 */
package com.talnemex.uupark.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * 选择日期的对话框。选中的日期保存在 Builder 的静态字段 year、month（1-12）、day 中。
 */
public class TimeCustomDialog extends Dialog {

    public TimeCustomDialog(Context context) {
        super(context);
    }

    public static class Builder {

        /**
         * Static, so the date is shared by all dialogs and outlives a dismissed one until the next
         * Builder resets it to today.
         */
        public static int year;
        public static int month;//1-12
        public static int day;

        static {
            // Gives the fields a date before any Builder exists, so early reads still see today.
            setToday();
        }

        private final Context mContext;
        private String mPositiveText;
        private String mNegativeText;
        private DialogInterface.OnClickListener mPositiveListener;
        private DialogInterface.OnClickListener mNegativeListener;

        public Builder(Context context) {
            mContext = context;
            setToday();
        }

        private static void setToday() {
            Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based (January is 0), so one is added to keep month in 1-12;
            // create() subtracts it again for the picker.
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        /**
         * Every call builds a new dialog and new views; setters called on the builder afterwards
         * do not change a dialog already created.
         */
        public TimeCustomDialog create() {
            final TimeCustomDialog dialog = new TimeCustomDialog(mContext);
            dialog.setTitle("选择日期");

            LinearLayout root = new LinearLayout(mContext);
            root.setOrientation(LinearLayout.VERTICAL);

            final DatePicker datePicker = new DatePicker(mContext);
            // init takes a zero-based month, hence month - 1; the listener keeps the static fields
            // in step as the user scrolls, even if the dialog is then cancelled.
            datePicker.init(year, month - 1, day, new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int y, int monthOfYear, int dayOfMonth) {
                    year = y;
                    month = monthOfYear + 1;
                    day = dayOfMonth;
                }
            });
            root.addView(datePicker, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout buttons = new LinearLayout(mContext);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            // With neither text set, the button row stays empty.
            if (mNegativeText != null) {
                buttons.addView(createButton(dialog, datePicker, mNegativeText, mNegativeListener,
                        DialogInterface.BUTTON_NEGATIVE));
            }
            if (mPositiveText != null) {
                buttons.addView(createButton(dialog, datePicker, mPositiveText, mPositiveListener,
                        DialogInterface.BUTTON_POSITIVE));
            }
            root.addView(buttons, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            dialog.setContentView(root);
            return dialog;
        }

        private Button createButton(final TimeCustomDialog dialog, final DatePicker datePicker, String text,
                                    final DialogInterface.OnClickListener listener, final int which) {
            Button button = new Button(mContext);
            button.setText(text);
            // Zero width with weight 1 makes the buttons share the row equally.
            button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the positive button reads the picker; the negative one leaves the
                    // fields as the date-changed listener last wrote them.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // 以控件当前显示的日期为准
                        year = datePicker.getYear();
                        month = datePicker.getMonth() + 1;
                        day = datePicker.getDayOfMonth();
                    }
                    // A listener takes over closing: it gets the dialog and BUTTON_POSITIVE or
                    // BUTTON_NEGATIVE, and the dialog stays open unless the listener dismisses it;
                    // without a listener the button just dismisses.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            return button;
        }
    }
}
