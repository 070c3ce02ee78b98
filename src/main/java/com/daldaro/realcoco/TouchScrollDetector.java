package com.daldaro.realcoco;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class TouchScrollDetector implements View.OnTouchListener {
    public enum ScrollDirection { up, down, left, right }

    protected GestureDetector gestureDetector;

    public TouchScrollDetector(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
    }

    public abstract boolean onScroll(ScrollDirection direction);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
