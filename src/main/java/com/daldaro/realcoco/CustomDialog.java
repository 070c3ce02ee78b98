/*
 * Shows a modal dialog with a title, text content, an optional remote image and one or two
 * buttons, all supplied through the constructors and stored in fields. The stored values are
 * applied in onCreate: the layout is inflated, views are looked up, then text, image and click
 * handlers are set. An empty image URL hides the image area and centres a bold title. A missing
 * left listener hides the left button and its divider. The back key is kept from reaching the
 * Dialog's default handling.
 */
package com.daldaro.realcoco;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

public class CustomDialog extends Dialog {

    private String logTag = "*>CustomDialog";
    private Context context;
    private ImageView iconView;
    private TextView titleView, contentView;
    private NetworkImageView imageView;
    private Button rightButton, leftButton;
    private String title, content, rightText, leftText, imageUrl;
    private int contentGravity;
    private View.OnClickListener rightClickListener, leftClickListener;

    //양쪽 리스너 있음, 이미지 없음
    public CustomDialog(Context context, String title, String content, int contentGravity,
                        String rightText, String leftText, View.OnClickListener rightClickListener, View.OnClickListener leftClickListener) {
        // The translucent, title-less theme lets the dimmed activity show around the dialog's own
        // layout.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        this.context = context;
        this.title = title;
        this.content = content;
        // An empty string rather than null sends setContent down the no-image branch.
        this.imageUrl = "";
        this.contentGravity = contentGravity;
        this.rightText = rightText;
        this.leftText = leftText;
        this.rightClickListener = rightClickListener;
        this.leftClickListener = leftClickListener;
    }

    //오른쪽 리스너만 있을때
    public CustomDialog(Context context, String title, String content, String imageUrl, int contentGravity,
                        String rightText, View.OnClickListener rightClickListener) {
        // leftText and leftClickListener stay null here, so setClickListeners hides the left
        // button and the split view.
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        this.context = context;
        this.title = title;
        this.content = content;
        this.imageUrl = imageUrl;
        this.contentGravity = contentGravity;
        this.rightText = rightText;
        this.rightClickListener = rightClickListener;
    }

    //이미지 있음, 양쪽 리스너 있음
    public CustomDialog(Context context, String title, String content, String imageUrl, int contentGravity,
                        String rightText, String leftText, View.OnClickListener rightClickListener, View.OnClickListener leftClickListener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        this.context = context;
        this.title = title;
        this.content = content;
        this.imageUrl = imageUrl;
        this.contentGravity = contentGravity;
        this.rightText = rightText;
        this.leftText = leftText;
        this.rightClickListener = rightClickListener;
        this.leftClickListener = leftClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh LayoutParams replaces the window's attributes, with only dimming behind the
        // dialog at 30 percent.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.3f;

        getWindow().setAttributes(params);

        setContentView(R.layout.custom_dialog);

        // Views must be bound before the setters below, since each of them reads these fields.
        bindViews();
        setTitleText(title);
        setContent(content);
        Log.d("coldddaa>>", title);
        setClickListeners(rightClickListener, leftClickListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(logTag, "onKeyDown");
        // Returning false without calling super means the back key never reaches the Dialog's
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void bindViews() {
        iconView = findViewById(R.id.tv_icon);
        titleView = findViewById(R.id.tv_title);
        contentView = findViewById(R.id.tv_content);
        imageView = findViewById(R.id.tv_img);
        rightButton = findViewById(R.id.bt_right);
        leftButton = findViewById(R.id.bt_left);
    }

    /**
     * If the right listener is null, neither branch runs, so both buttons stay visible with no
     * click handlers.
     */
    private void setClickListeners(View.OnClickListener rightClickListener, View.OnClickListener leftClickListener) {
        Log.d(logTag, "setClickListener");
        if (rightClickListener != null && leftClickListener != null) {
            rightButton.setOnClickListener(rightClickListener);
            leftButton.setOnClickListener(leftClickListener);
        } else if (rightClickListener != null && leftClickListener == null) {
            rightButton.setOnClickListener(rightClickListener);
            leftButton.setVisibility(View.GONE);
            findViewById(R.id.bt_split).setVisibility(View.GONE);
        }
    }

    private void setTitleText(String message) {
        titleView.setText(message);
        // The button labels are set here too; in the right-only case leftText is null, but that
        // button is hidden anyway.
        rightButton.setText(rightText);
        leftButton.setText(leftText);
    }

    private void setContent(String message) {
        contentView.setText(message);
        contentView.setGravity(contentGravity);

        //이미지URL 해당 값이 없으면 숨김
        if (imageUrl.equals("")) {
            iconView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        } else {
            iconView.setVisibility(View.VISIBLE);
            // The NetworkImageView fetches the URL through the shared image loader that
            // RequestManager holds for this context.
            imageView.setImageUrl(imageUrl, RequestManager.getInstance(context).getImageLoader());
        }
    }
}
