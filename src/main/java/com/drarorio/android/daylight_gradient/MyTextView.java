/*
 * Text view that sets its text size to 50 sp and its color to pure green in each of its three
 * constructors, so inflated and code-built instances look the same.
 */
package com.drarorio.android.daylight_gradient;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView{

	public MyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTextSize(50);
        setTextColor(Color.parseColor("#00FF00"));
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(50);
        setTextColor(Color.parseColor("#00FF00"));
    }

    public MyTextView(Context context) {
        super(context);
        setTextSize(50);
        setTextColor(Color.parseColor("#00FF00"));
    }

}
