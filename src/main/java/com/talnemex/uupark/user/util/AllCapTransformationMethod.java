/*
 * Displays a text field's content in upper case while the stored text stays as typed.
 */
package com.talnemex.uupark.user.util;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

/**
 * 输入框显示为大写（逐字符转换，长度不变，光标位置不受影响）。
 */
public class AllCapTransformationMethod implements TransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        if (source == null) {
            return null;
        }
        // Mapping each char with Character.toUpperCase keeps the output the same length as the
        // input, which String.toUpperCase does not promise (ß becomes SS). That is why cursor and
        // selection offsets stay valid.
        char[] chars = new char[source.length()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = Character.toUpperCase(source.charAt(i));
        }
        return new String(chars);
    }

    /**
     * Nothing to do here, because the transformation does not depend on focus.
     */
    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
    }
}
