/*
 * Shows one or more remote images full screen in a swipeable pager. onCreate parses the "imgurl"
 * extra into a zoom limit and a URL list held in static fields, shows a progress dialog and sets
 * up a ViewPager whose static adapter reads those same statics. Each page inflates a
 * TouchImageView and queues a Volley ImageRequest through RequestManager. Any response or error
 * dismisses the shared dialog, and a page-change listener keeps the "n / total" label current.
 */
package com.daldaro.realcoco;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class TouchImageViewActivity extends AppCompatActivity {
    private TextView pageText;
    private ViewPager viewPager;
    /**
     * These are static so the static adapter and its listeners can reach them; each onCreate
     * replaces them.
     */
    public static Dialog progressDialog;
    public static ArrayList<String> imageUrls;
    public static int maxZoom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        setContentView(R.layout.img_view);

        progressDialog = new Dialog(TouchImageViewActivity.this, R.style.NewDialog);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.progress_circle, null);
        progressDialog.setContentView(dialogView);
        progressDialog.show();

        String img = getIntent().getStringExtra("imgurl");

        // Example: "3|a.jpg|b.jpg" gives maxZoom 3 and two URLs; "a.jpg" gives one URL with
        // maxZoom 4; "a.jpg|b.jpg" has a non-numeric first part, so only a.jpg is kept.
        String[] imageUrlArr = img.contains("|") ? img.split(Pattern.quote("|")) : new String[]{img};
        maxZoom = 4;
        imageUrls = new ArrayList<>();
        if (imageUrlArr.length > 1 && TextUtils.isDigitsOnly(imageUrlArr[0])) {
            maxZoom = Integer.parseInt(imageUrlArr[0]);
            for (int i = 1; i < imageUrlArr.length; i++) {
                imageUrls.add(imageUrlArr[i]);
            }
        } else {
            imageUrls.add(imageUrlArr[0]);
        }

        pageText = (TextView) findViewById(R.id.page_text);
        pageText.setText("1 / " + imageUrls.size());

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new ImagePagerAdapter());
        // A limit equal to the page count keeps every page alive, so all pages are created and
        // their requests sent up front.
        viewPager.setOffscreenPageLimit(imageUrls.size());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Adding 1 makes a one-based label: position 0 with three URLs shows "1 / 3".
                pageText.setText((position + 1) + " / " + imageUrls.size());
            }
        });
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed here as well, for the case where no request has finished yet.
        progressDialog.dismiss();
        super.onDestroy();
    }

    static class ImagePagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page matches only when the view is exactly the layout that instantiateItem
            // returned.
            return view == object;
        }

        @Override
        public View instantiateItem(ViewGroup view, int position) {
            LayoutInflater inflater = LayoutInflater.from(view.getContext());

            View imageLayout = inflater.inflate(R.layout.fullscreen_imageview, view, false);
            final TouchImageView imageView = (TouchImageView) imageLayout.findViewById(R.id.ori_image);
            imageView.setMaxZoom(maxZoom);
            ((ViewPager) view).addView(imageLayout);

            Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                    // Zoom is reset to 1 after the new bitmap is set, so each page starts
                    // unzoomed.
                    imageView.setZoom(1.f);
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            };

            // A maximum width and height of 0 ask Volley to decode at full size; ARGB_8888 uses 4
            // bytes per pixel.
            ImageRequest imageRequest = new ImageRequest(imageUrls.get(position), listener, 0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, errorListener);
            RequestManager.getInstance(view.getContext()).getRequestQueue().add(imageRequest);

            return imageLayout;
        }

    }
}
