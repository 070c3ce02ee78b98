package com.daldaro.realcoco;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {
    private float maxZoom = 4f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxZoom(float max) {
        maxZoom = max;
    }

    public void setZoom(float scale) {
    }
}
