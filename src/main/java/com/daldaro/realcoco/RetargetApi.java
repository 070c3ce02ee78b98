package com.daldaro.realcoco;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetargetApi {
    private final Context context;
    public String retargetYn = "N";
    public JSONArray retargetList = new JSONArray();

    public RetargetApi(Context context) {
        this.context = context;
    }

    public void addProductItem(String item) {
    }

    public void deleteRetargetItem(String code) {
    }

    public void setRetarget(String yn, int hours) {
    }

    public JSONObject getRetarget(int no) {
        return new JSONObject();
    }

    public void scheduleRetarget(int no, int seconds) {
    }

    public void start(boolean reset) {
    }

    public void stop() {
    }

    public void reload() {
    }

    public void clearAlarms() {
    }
}
