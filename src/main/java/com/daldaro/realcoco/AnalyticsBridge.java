package com.daldaro.realcoco;

import android.content.Context;

public class AnalyticsBridge {
    private final Context context;

    public AnalyticsBridge(Context context) {
        this.context = context;
    }
}
