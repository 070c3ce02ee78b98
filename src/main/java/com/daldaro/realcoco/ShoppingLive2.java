package com.daldaro.realcoco;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

public class ShoppingLive2 extends AppCompatActivity {
    public static Activity instance;

    public void finishLive() {
        finish();
    }

    public void setSoundState(boolean on) {
    }
}
