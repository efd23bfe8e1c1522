/*
 * Builds a one-row ad layout in code on a RelativeLayout: icon pinned left, action button pinned
 * right, and a vertical title and subtitle column between them. The constructor creates every
 * child; callers then set the texts through the setters and take the icon and button views to fill
 * or attach handling to. The column is bounded by rules relative to the icon and button, so its
 * width is what those two leave over.
 */
package com.teltator.cleaner.app.views.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Banner-sized native ad: icon on the left, title and subtitle in the middle, action button on
 * the right. Built in code; callers fill it through the setters and may add the network's
 * AdChoices view on top.
 */
public class NativeAdView extends RelativeLayout {

    private final ImageView iconView;
    private final TextView titleView;
    private final TextView subTitleView;
    private final Button actionButton;

    public NativeAdView(Context context) {
        this(context, null);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = dp(8);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(Color.WHITE);

        iconView = new ImageView(context);
        // A generated id lets the text column's RIGHT_OF rule refer to the icon;
        // View.generateViewId needs API 17.
        iconView.setId(View.generateViewId());
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams iconParams = new LayoutParams(dp(48), dp(48));
        iconParams.addRule(ALIGN_PARENT_LEFT);
        iconParams.addRule(CENTER_VERTICAL);
        addView(iconView, iconParams);

        actionButton = new Button(context);
        // The id is what the text column's LEFT_OF rule points to.
        actionButton.setId(View.generateViewId());
        actionButton.setAllCaps(false);
        // The button wraps its content, so its width follows the action text and the column
        // shrinks to match.
        LayoutParams actionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        actionParams.addRule(ALIGN_PARENT_RIGHT);
        actionParams.addRule(CENTER_VERTICAL);
        addView(actionButton, actionParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleView.setTextColor(Color.BLACK);
        // The title stays on one line and ends with an ellipsis; the subtitle may take two lines.
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        subTitleView = new TextView(context);
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        subTitleView.setTextColor(Color.GRAY);
        subTitleView.setMaxLines(2);
        subTitleView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(titleView);
        texts.addView(subTitleView);
        // MATCH_PARENT together with RIGHT_OF and LEFT_OF stretches the column across exactly the
        // gap between icon and button.
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(RIGHT_OF, iconView.getId());
        textParams.addRule(LEFT_OF, actionButton.getId());
        textParams.addRule(CENTER_VERTICAL);
        // The padding value doubles as the gap on each side of the column.
        textParams.leftMargin = padding;
        textParams.rightMargin = padding;
        addView(texts, textParams);
    }

    public void setAdTitle(String title) {
        titleView.setText(title);
    }

    public void setAdSubTitle(String subTitle) {
        subTitleView.setText(subTitle);
    }

    /**
     * Returns the shown ImageView itself, so an image loaded into it appears in the ad.
     */
    public ImageView getAdIconView() {
        return iconView;
    }

    public void setAdActionText(String actionText) {
        actionButton.setText(actionText);
    }

    /**
     * Returns the shown button itself, so anything set on it acts on the visible button.
     */
    public View getActionButton() {
        return actionButton;
    }

    /**
     * Converts dp to pixels for this screen, truncating any fraction.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
