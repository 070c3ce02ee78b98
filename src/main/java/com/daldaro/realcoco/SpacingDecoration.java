package com.daldaro.realcoco;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SpacingDecoration(int spacing) {
        this.spacing = spacing;
    }
}
