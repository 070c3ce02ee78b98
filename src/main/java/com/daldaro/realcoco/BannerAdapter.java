/*
 * Pages a banner slider: each page is a full-size ImageView whose picture Glide loads from the URL
 * at that position. Tapping a page opens the link at the same position in the main web view.
 * images and links are parallel lists; the page count comes from images alone, so links needs at
 * least as many entries.
 */
package com.daldaro.realcoco;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * 랜딩 배너 슬라이더 페이지 (이미지, 클릭시 링크를 메인 웹뷰로)
 */
public class BannerAdapter extends PagerAdapter {
    private final Context context;
    /**
     * Raw lists holding strings, cast at the point of use.
     */
    private final ArrayList images, links;

    public BannerAdapter(Context context, ArrayList images, ArrayList links, String size) {
        this.context = context;
        this.images = images;
        this.links = links;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object returned by instantiateItem is the page view itself, so identity
        // comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        // The application context is used for loading, so the request is not bound to an
        // activity's lifecycle.
        Glide.with(context.getApplicationContext()).load((String) images.get(position)).into(image);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.goMainWebPage((String) links.get(position), "", true);
            }
        });
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Undoes the addView in instantiateItem when the pager discards a page.
        container.removeView((View) object);
    }
}
