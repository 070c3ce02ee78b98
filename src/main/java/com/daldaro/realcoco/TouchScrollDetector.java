/*
 * Turns raw touches on a view into one scroll direction per scroll step and passes it to the
 * abstract onScroll. A GestureDetector reports each movement, and the larger axis decides whether
 * the direction is vertical or horizontal. The return value of onScroll becomes the touch
 * listener's result.
 */
package com.daldaro.realcoco;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 터치 스크롤 방향 감지 (손가락이 움직인 방향으로 onScroll 호출)
 */
public abstract class TouchScrollDetector implements View.OnTouchListener {
    public enum ScrollDirection { up, down, left, right }

    protected GestureDetector gestureDetector;

    public TouchScrollDetector(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // GestureDetector gives distance as previous minus current position, so a negative
                // distanceY means the finger moved down. When both axes move equally, the vertical
                // axis wins.
                if (Math.abs(distanceY) >= Math.abs(distanceX)) return TouchScrollDetector.this.onScroll(distanceY < 0 ? ScrollDirection.down : ScrollDirection.up);
                // A negative distanceX means the finger moved right.
                return TouchScrollDetector.this.onScroll(distanceX < 0 ? ScrollDirection.right : ScrollDirection.left);
            }
        });
    }

    public abstract boolean onScroll(ScrollDirection direction);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns whatever the detector reports. A touch that starts no gesture returns false, and
        // the view then receives no further events for it.
        return gestureDetector.onTouchEvent(event);
    }
}
