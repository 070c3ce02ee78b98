/*
 * Fills the landing product grid from maps keyed "title", "price", "thum" and "link". Each cell
 * shows the title, the price and a Glide-loaded thumbnail, and a tap opens the link in the main
 * web view. clearItems and addItem do not notify, so the grid changes only after the caller
 * notifies the adapter.
 */
package com.daldaro.realcoco;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 랜딩 상품 그리드 (썸네일, 상품명, 가격, 클릭시 링크를 메인 웹뷰로)
 */
public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final ArrayList<HashMap<String, String>> items = new ArrayList<>();

    public ProductAdapter(Context context) {
        this.context = context;
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Appends to the end of the list.
     */
    public void addItem(HashMap<String, String> item, int position) {
        items.add(item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ViewHolder is abstract, so an empty anonymous subclass wraps the inflated cell; child
        // views are looked up on each bind.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.landing_product_item, parent, false)) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Final so the click listener keeps this item instead of reading the position later.
        final HashMap<String, String> item = items.get(position);
        ((TextView) holder.itemView.findViewById(R.id.productTitle)).setText(item.get("title"));
        ((TextView) holder.itemView.findViewById(R.id.productPrice)).setText(item.get("price"));
        Glide.with(context.getApplicationContext()).load(item.get("thum")).into((ImageView) holder.itemView.findViewById(R.id.productThum));
        // The listener is replaced on every bind, so a recycled cell opens its current item's
        // link.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.goMainWebPage(item.get("link"), "", true);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
