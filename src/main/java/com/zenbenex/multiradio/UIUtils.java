package com.zenbenex.multiradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Looks up drawables and colours that a theme gives to an attribute.
 */
public class UIUtils {

    /**
     * The drawable resource that the style sets for attr; 0 when it sets none or not a drawable.
     */
    public static int getThemeDrawableRes(Context context, int styleRes, int attr) {
        TypedArray array = context.obtainStyledAttributes(styleRes, new int[]{attr});
        TypedValue value = new TypedValue();
        boolean found = array.getValue(0, value);
        array.recycle();
        return found ? drawableRes(context, value) : 0;
    }

    public static int getThemeDrawableRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? drawableRes(context, value) : 0;
    }

    /**
     * The colour that the style sets for attr; 0 when it sets none.
     */
    public static int getThemeColor(Context context, int styleRes, int attr) {
        TypedArray array = context.obtainStyledAttributes(styleRes, new int[]{attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return 0;
    }

    private static int drawableRes(Context context, TypedValue value) {
        if (value.resourceId != 0 && "drawable".equals(context.getResources().getResourceTypeName(value.resourceId))) {
            return value.resourceId;
        }
        return 0;
    }
}
