/*
 * Broadcast window that behaves like ShoppingLive but tracks its open window in its own static
 * field.
 */
package com.daldaro.realcoco;

import android.app.Activity;

/**
 * 네이버 쇼핑라이브 방송 창 (byapps://naverlive/…). 한 번에 하나만 열린다.
 */
public class ShoppingLive2 extends ShoppingLive {
    /**
     * This field hides ShoppingLive.instance, so the channel window and the broadcast window are
     * tracked apart.
     */
    public static Activity instance;

    /**
     * Without this override, the inherited method would write ShoppingLive.instance and overwrite
     * the channel window's entry.
     */
    @Override
    void keepInstance(Activity activity) {
        if (activity != null || instance == this) instance = activity;
    }
}
