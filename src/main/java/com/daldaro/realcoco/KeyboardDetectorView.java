package com.daldaro.realcoco;

import android.content.Context;
import android.view.View;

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
}
