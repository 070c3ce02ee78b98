/*
 * Covers the window and reports a keyboard by watching its own height. A shrink of more than 100dp
 * counts as shown, and a growth of more than 100dp counts as hidden. Width changes and the first
 * layout are ignored.
 */
package com.daldaro.realcoco;

import android.content.Context;
import android.view.View;

/**
 * 키보드 표시 감지 뷰 (창 전체에 덮어 두고, 키보드로 뷰 높이가 줄거나 늘면 알림)
 */
public class KeyboardDetectorView extends View {
    public interface KeyboardShownListener {
        void onKeyboardShown();
    }

    public interface KeyboardHiddenListener {
        void onKeyboardHidden();
    }

    private KeyboardShownListener shownListener;
    private KeyboardHiddenListener hiddenListener;

    public KeyboardDetectorView(Context context) {
        super(context);
    }

    public void setOnShownKeyboard(KeyboardShownListener listener) {
        shownListener = listener;
    }

    public void setOnHiddenKeyboard(KeyboardHiddenListener listener) {
        hiddenListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldh is 0 on the first layout, and a width change means rotation, so neither is treated
        // as a keyboard.
        if (oldh == 0 || w != oldw) return; // 첫 배치, 화면 회전
        // With a 200-pixel threshold, a height drop from 1280 to 800 (480) fires shown; a
        // 100-pixel change fires nothing.
        int keyboard = AppHelper.dpToPx(getContext(), 100);
        if (oldh - h > keyboard && shownListener != null) shownListener.onKeyboardShown();
        else if (h - oldh > keyboard && hiddenListener != null) hiddenListener.onKeyboardHidden();
    }
}
