/*
 * Vertical, clickable LinearLayout built in code: a label TextView taking android:text from the
 * layout attributes, then a second TextView that setChoseText fills.
 */
package com.zenbenex.multiradio.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A clickable row with a label (android:text) over the chosen value.
 */
public class ChoseView extends LinearLayout {
    private final TextView choseTextView;

    public ChoseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true);
        // A one-attribute array, so the text sits at index 0; the array must be recycled once
        // read, and getText gives null when the attribute is unset.
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        TextView labelView = new TextView(context);
        labelView.setText(array.getText(0));
        array.recycle();
        choseTextView = new TextView(context);
        addView(labelView);
        addView(choseTextView);
    }

    public void setChoseText(CharSequence text) {
        choseTextView.setText(text);
    }
}
