package com.velvatra.core.api;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatra.core.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Container a native ad is rendered into. Built with a binder, it holds the app's layout and fills
 * the bound views from the ad; built without one (template ads), it shows the ad's own view.
 * render() re-attaches the layout itself, so callers may clear the children before each render.
 */
public class MCNativeAdView extends FrameLayout {

    /**
     * The app's layout: the binder's view, or inflated from its layout id. Null without a binder.
     */
    public View mainView;
    public TextView titleTextView;
    public TextView advertiserTextView;
    public TextView bodyTextView;
    public ImageView iconImageView;
    public ViewGroup iconContentViewGroup;
    public ViewGroup starRatingContentViewGroup;
    public ViewGroup optionsContentViewGroup;
    public ViewGroup mediaContentViewGroup;
    public View callToActionButton;
    public View dislikeView;
    /**
     * Filled by render(): the bound views the ad's clicks are registered on.
     */
    public final List<View> clickableViews = new ArrayList<>();

    public MCNativeAdView(Context context) {
        this(null, context);
    }

    public MCNativeAdView(MCNativeAdViewBinder binder, Context context) {
        super(context);
        if (binder != null) {
            mainView = binder.mainView != null ? binder.mainView
                    : LayoutInflater.from(context).inflate(binder.layoutResourceId, this, false);
            titleTextView = findBound(binder.titleTextViewId, TextView.class);
            advertiserTextView = findBound(binder.advertiserTextViewId, TextView.class);
            bodyTextView = findBound(binder.bodyTextViewId, TextView.class);
            iconImageView = findBound(binder.iconImageViewId, ImageView.class);
            iconContentViewGroup = findBound(binder.iconContentViewId, ViewGroup.class);
            starRatingContentViewGroup = findBound(binder.starRatingContentViewGroupId, ViewGroup.class);
            optionsContentViewGroup = findBound(binder.optionsContentViewGroupId, ViewGroup.class);
            if (optionsContentViewGroup == null) {
                optionsContentViewGroup = findBound(binder.optionsContentFrameLayoutId, ViewGroup.class);
            }
            mediaContentViewGroup = findBound(binder.mediaContentViewGroupId, ViewGroup.class);
            if (mediaContentViewGroup == null) {
                mediaContentViewGroup = findBound(binder.mediaContentFrameLayoutId, ViewGroup.class);
            }
            callToActionButton = findBound(binder.callToActionButtonId, View.class);
            dislikeView = findBound(binder.dislikeViewId, View.class);
        }
    }

    /**
     * The view of the main layout with this id, if set (not -1) and of the given type.
     */
    private <T extends View> T findBound(int id, Class<T> type) {
        if (id == -1 || mainView == null) {
            return null;
        }
        View view = mainView.findViewById(id);
        return type.isInstance(view) ? type.cast(view) : null;
    }

    /**
     * Puts child alone into container, taking it from any earlier parent.
     */
    private static void attach(ViewGroup container, View child) {
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        container.removeAllViews();
        container.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Fills this view from the ad. Each bound view is tagged with its MCNativeAd tag and, except
     * the containers for network views, listed in the clickable views.
     */
    public void render(MCNativeAd nativeAd) {
        clickableViews.clear();
        if (nativeAd == null) {
            return;
        }
        if (mainView == null) {
            // Template ad: the network's view is the whole ad.
            View adView = nativeAd.getMediaView();
            if (adView != null) {
                attach(this, adView);
            }
            return;
        }
        if (mainView.getParent() != this) {
            attach(this, mainView);
        }
        if (titleTextView != null) {
            titleTextView.setText(nativeAd.getTitle());
            titleTextView.setTag(MCNativeAd.TITLE_LABEL_TAG);
            clickableViews.add(titleTextView);
        }
        if (advertiserTextView != null) {
            advertiserTextView.setText(nativeAd.getAdvertiser());
            advertiserTextView.setTag(MCNativeAd.ADVERTISER_VIEW_TAG);
            clickableViews.add(advertiserTextView);
        }
        if (bodyTextView != null) {
            bodyTextView.setText(nativeAd.getBody());
            bodyTextView.setTag(MCNativeAd.BODY_VIEW_TAG);
            clickableViews.add(bodyTextView);
        }
        if (callToActionButton != null) {
            if (callToActionButton instanceof TextView) {
                ((TextView) callToActionButton).setText(nativeAd.getCallToAction());
            }
            callToActionButton.setTag(MCNativeAd.CALL_TO_ACTION_VIEW_TAG);
            clickableViews.add(callToActionButton);
        }
        if (iconImageView != null) {
            MCNativeAd.MCNativeAdImage icon = nativeAd.getIcon();
            if (icon != null) {
                if (icon.getDrawable() != null) {
                    iconImageView.setImageDrawable(icon.getDrawable());
                } else {
                    ImageUtils.setImageFromUri(iconImageView, icon.getUri());
                }
            }
            iconImageView.setTag(MCNativeAd.ICON_VIEW_TAG);
            clickableViews.add(iconImageView);
        }
        if (iconContentViewGroup != null && nativeAd.getIconView() != null) {
            attach(iconContentViewGroup, nativeAd.getIconView());
        }
        if (optionsContentViewGroup != null && nativeAd.getOptionsView() != null) {
            attach(optionsContentViewGroup, nativeAd.getOptionsView());
        }
        if (starRatingContentViewGroup != null && nativeAd.getStarRating() != null) {
            attach(starRatingContentViewGroup, new MCNativeStarRatingView(nativeAd.getStarRating(), getContext()));
        }
        if (mediaContentViewGroup != null) {
            View mediaView = nativeAd.getMediaView();
            if (mediaView == null && nativeAd.getMainImage() != null) {
                // No network media view: show the main image.
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                MCNativeAd.MCNativeAdImage image = nativeAd.getMainImage();
                if (image.getDrawable() != null) {
                    imageView.setImageDrawable(image.getDrawable());
                } else {
                    ImageUtils.setImageFromUri(imageView, image.getUri());
                }
                mediaView = imageView;
            }
            if (mediaView != null) {
                attach(mediaContentViewGroup, mediaView);
            }
            mediaContentViewGroup.setTag(MCNativeAd.MEDIA_VIEW_CONTAINER_TAG);
            clickableViews.add(mediaContentViewGroup);
        }
        if (dislikeView != null) {
            dislikeView.setTag(MCNativeAd.DISLIKE_VIEW_TAG);
            clickableViews.add(dislikeView);
        }
    }

    public List<View> getClickableViews() {
        return clickableViews;
    }

    public View getCallToActionButton() {
        return callToActionButton;
    }
}
