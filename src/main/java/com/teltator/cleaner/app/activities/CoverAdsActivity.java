/*
 * Shows the splash native ad full screen, with a countdown that closes the screen. onCreate takes
 * the "splash_native" ad from NativeAdManager and binds it into the shared layout according to its
 * type string: "fb" fills a FacebookAdHolder, while "bat" and "kaff" look up views in the root
 * layout themselves. Any other type, or no ad at all, leaves the layout unfilled. A
 * once-per-second countdown on the main looper shows a skip label for the last seconds and closes
 * the screen when it runs out. Tapping skip or destroying the activity removes the pending tick,
 * and onDestroy releases the "splash_native" instance that CoverActivity loaded.
 */
package com.teltator.cleaner.app.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatButton;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.awful.silence.R;
import com.batmobi.Ad;
import com.batmobi.BatNativeAd;
import com.bumptech.glide.Glide;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.teltator.cleaner.app.views.cards.holders.FacebookAdHolder;
import com.teltator.utils.ads.KaffNativeAd;
import com.teltator.utils.ads.NativeAdManager;
import com.teltator.utils.ads.NativeAdWrapper;
import com.teltator.utils.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class CoverAdsActivity extends BaseActivity {

    /**
     * Bound to the main looper, so the countdown runnable can touch views directly.
     */
    private Handler skipHandler = new Handler(Looper.getMainLooper());

    /**
     * Seconds left; each tick of skipRunnable decrements it once.
     */
    private int skipTime = 5;
    private TextView skipView;
    private FacebookAdHolder adHolder;
    private NativeAdWrapper adResult;
    /**
     * Each run either finishes the activity or decrements the count and reposts itself one second
     * later, forming a chain. Starting from 5: the tick at 1 s leaves 4 with the label hidden; the
     * tick at 2 s leaves 3 and shows it; later ticks show 2, 1 and 0; the run at about 6 s sees 0
     * and finishes.
     */
    private Runnable skipRunnable = new Runnable() {
        @Override
        public void run() {
            if (skipTime == 0) {
                finish();
            } else {
                skipTime--;
                if (skipTime <= 3) {
                    skipView.setVisibility(View.VISIBLE);
                    skipView.setText(buildSkipText());
                }

                scheduleSkip();
                Logger.info("CoverAdsActivity", "mSkipTime = " + skipTime);

            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover_full_ads);

        adHolder = new FacebookAdHolder(findViewById (R.id.root_view));
        // The callback is empty, so only an ad returned right away is shown. A null result leaves
        // the layout unbound while the countdown still runs.
        adResult = NativeAdManager.getInstance("splash_native").getNativeAd(new NativeAdManager.NativeAdCallback() {
            @Override
            public void onNativeAdLoaded(NativeAdWrapper ad) {

            }
        });

        if(adResult != null){
            if(adResult.type.equals("fb")) {
                bindFacebookAd(adHolder, adResult);
            }else if(adResult.type.equals("bat")) {
                bindBatAd(findViewById (R.id.root_view), adResult);
            }else if(adResult.type.equals("kaff")){
                bindKaffAd(findViewById(R.id.root_view), adResult);
            }
        }

        skipView = (TextView) findViewById(R.id.skip_ad);
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pending tick is removed before finishing so that it cannot fire again after
                // the user skips.
                skipHandler.removeCallbacks(skipRunnable);
                finish();
            }
        });
        scheduleSkip();
    }

    @Override
    protected void onDestroy() {
        // Remove any pending post-back
        skipHandler.removeCallbacks(skipRunnable);
        // Releases the same key that CoverActivity loaded, after the countdown has been stopped.
        NativeAdManager.releaseInstance("splash_native");
        super.onDestroy();
    }

    /**
     * Binds the "kaff" ad: Glide loads the icon and cover images, the title and description text
     * are set, the label is fixed to "Install", and the action button and cover are registered as
     * click views.
     */
    private void bindKaffAd(View convertView, NativeAdWrapper wrapper){

        ImageView cover = (ImageView) convertView.findViewById(R.id.image_cover);
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView detail = (TextView) convertView.findViewById(R.id.detail);
        AppCompatButton actBtn = (AppCompatButton) convertView.findViewById(R.id.action_btn);

        KaffNativeAd kaffNativeAd = null;
        if (wrapper.ad instanceof KaffNativeAd) {
            kaffNativeAd = (KaffNativeAd) wrapper.ad;
        }

        // Image-loading exceptions are caught and ignored, so a failed load does not stop the text
        // binding and click registration below.
        try{
            Glide.with(this)
                    .load(kaffNativeAd.item.getIconUrl())
                    .crossFade()
                    .into(icon);
            Glide.with(this)
                    .load(kaffNativeAd.item.getCoverUrl())
                    .crossFade()
                    .into(cover);
        }catch (Exception e){

        }
        title.setText(kaffNativeAd.item.getTitle());
        detail.setText(kaffNativeAd.item.getDescription());
        actBtn.setText("Install");
        List<View> clickView = new ArrayList<>();
        clickView.add(actBtn);
        clickView.add(cover);
        kaffNativeAd.loader.registerViews(kaffNativeAd.item, clickView);


    }

    /**
     * Binds only the first ad in the loaded list; nothing is filled if the ad is not loaded or the
     * list is null or empty.
     */
    private void bindBatAd(View convertView, NativeAdWrapper wrapper){

        ImageView cover = (ImageView) convertView.findViewById(R.id.image_cover);
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView subTitle = (TextView) convertView.findViewById(R.id.sub_title);
        TextView social = (TextView) convertView.findViewById(R.id.social);
        TextView detail = (TextView) convertView.findViewById(R.id.detail);
        AppCompatButton actBtn = (AppCompatButton) convertView.findViewById(R.id.action_btn);
        RelativeLayout adChoices = (RelativeLayout) convertView.findViewById(R.id.ad_choices_container);

        BatNativeAd mBatAd = null;
        if (wrapper.ad instanceof BatNativeAd) {
            mBatAd = (BatNativeAd) wrapper.ad;
        }

        if (mBatAd != null) {

            if (mBatAd.isAdLoaded()) {
                List ads = mBatAd.getAds();
                Logger.debug("CoverAdsActivity", "ads.size:" + (ads == null ? 0 : ads.size()));
                if (ads != null && ads.size() > 0) {

                    Ad adItem = mBatAd.getAds().get(0);

                    String imgUrl = adItem.getIcon();
                    if (imgUrl != null && !imgUrl.equals("")) {
                        Glide.with(this)
                                .load(imgUrl)
                                .into(icon);
                    }

                    // Requests 1200x627 creatives and loads the first URL only when one exists and
                    // is non-null.
                    List<String> creativeUrls = adItem.getCreatives(Ad.AD_CREATIVE_SIZE_1200x627);
                    if (creativeUrls != null && creativeUrls.size() > 0 && creativeUrls.get(0) != null) {
                        Glide.with(this)
                                .load(creativeUrls.get(0))
                                .into(cover);
                    }

                    title.setText(adItem.getName());
                    detail.setText(adItem.getDescription());
                    // Falls back to "Install" when the recommend message is null or empty.
                    actBtn.setText(TextUtils.isEmpty(adItem.getRecommendMessage()) ? "Install" : adItem.getRecommendMessage());
                    subTitle.setText("CampId:" + adItem.getCampId());

                    // The whole root view, not only the button, is passed to registerView together
                    // with the chosen item.
                    mBatAd.registerView(convertView, adItem);
                }
            }
        }
    }

    /**
     * Fills the holder only when the wrapped object is a Facebook NativeAd that reports itself
     * loaded.
     */
    private void bindFacebookAd(FacebookAdHolder nativeHolder, NativeAdWrapper nativeModel) {

        NativeAd facebookNativeAd = null;
        if (nativeModel.ad instanceof NativeAd) {
            facebookNativeAd = (NativeAd) nativeModel.ad;
        }

        if ((facebookNativeAd != null) && facebookNativeAd.isAdLoaded()) {
            NativeAd.downloadAndDisplayImage(facebookNativeAd.getAdIcon(), nativeHolder.iconView);
            nativeHolder.mediaView.setNativeAd(facebookNativeAd);
            AdChoicesView adChoicesView = new AdChoicesView(nativeHolder.itemView.getContext(), facebookNativeAd, true);
            // The AdChoices view is inserted at index 0 of its container, ahead of any existing
            // children.
            nativeHolder.adChoicesContainer.addView(adChoicesView, 0);

            nativeHolder.titleView.setText(facebookNativeAd.getAdTitle());
            nativeHolder.subtitleView.setText(facebookNativeAd.getAdSocialContext());
            nativeHolder.bodyView.setText(facebookNativeAd.getAdBody());
            nativeHolder.actionView.setText(facebookNativeAd.getAdCallToAction());

            Logger.info("CoverAdsActivity", "nativeHolder.ctr :" + nativeModel.ctr);
            // Only the action view is registered for interaction; the other binders register
            // several views or the whole layout.
            facebookNativeAd.registerViewForInteraction(nativeHolder.actionView);
        }
    }


    private void scheduleSkip(){
        if(skipHandler!=null) {
            skipHandler.postDelayed(skipRunnable, 1000);
        }
    }

    /**
     * Formats the skip string with the remaining seconds and styles the first occurrence of that
     * number with SkipAdStyle. The span covers one character, which fits because the label appears
     * only for 3, 2, 1 and 0. If the digit is not found, the text is returned unstyled.
     */
    private SpannableStringBuilder buildSkipText(){

        TextAppearanceSpan textAppearanceTagSpan = new TextAppearanceSpan(this, R.style.SkipAdStyle);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(getResources().getString(R.string.skip_ad_text, skipTime));
        String newText = ssb.toString();

        int skipIndex = newText.indexOf(String.valueOf(skipTime));
        if(skipIndex >= 0) {
            ssb.setSpan(textAppearanceTagSpan, skipIndex, skipIndex + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return ssb;
    }
}
