/*
 * Measures a LinearLayout with the width spec for both dimensions, so its height follows its
 * width.
 */
package com.dalbeza.smartagriculture;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLayout extends LinearLayout{
    public SquareLayout(Context context){
        super(context);
    }

    public SquareLayout(Context context,AttributeSet attrs){
        super(context,attrs);
    }

    public SquareLayout(Context context,AttributeSet attrs,int defStyleAttr){
        super(context,attrs,defStyleAttr);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
        // Passing the width spec as the height spec gives a square when the width is exact.
        super.onMeasure(widthMeasureSpec,widthMeasureSpec);
    }
}
