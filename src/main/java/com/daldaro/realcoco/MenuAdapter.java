package com.daldaro.realcoco;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<HashMap<String, String>> items = new ArrayList<>();

    public MenuAdapter(Context context) {
        this.context = context;
    }

    public void addItem(HashMap<String, String> item) {
        items.add(item);
    }

    public void updateItem(HashMap<String, String> item, int position) {
        items.set(position, item);
    }

    public void setHighlightColor(String color) {
    }

    public void setSelectedPosition(int position) {
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return new View(context);
    }
}
