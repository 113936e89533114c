/*
 * Holds one native ad's display assets and metadata in public fields, which are normally filled by
 * copying them out of a Builder. Builder setters return the same builder so calls can be chained,
 * and build() hands the builder to the constructor, which delegates to setBuilder for the
 * field-by-field copy. During that copy, star ratings below MIN_STAR_RATING are dropped to null.
 * The expiry flag and the attached MCNativeAdView are not part of the builder and are set
 * afterwards through their own methods. performClick depends on that attached view, because it
 * forwards the click to the view's call-to-action button.
 */
package com.velvatra.core.api;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.util.List;

/**
 * Creative class for Native Ad
 */
public class MCNativeAd {

    /**
     * Integer tags for the views that show each asset; the values are not consecutive, so refer to
     * them by constant rather than by position.
     */
    public static final int TITLE_LABEL_TAG = 1;

    public static final int MEDIA_VIEW_CONTAINER_TAG = 2;

    public static final int ICON_VIEW_TAG = 3;

    public static final int BODY_VIEW_TAG = 4;

    public static final int CALL_TO_ACTION_VIEW_TAG = 5;

    public static final int ADVERTISER_VIEW_TAG = 8;

    public static final int DISLIKE_VIEW_TAG = 20000;

    /**
     * Threshold used by setBuilder: a rating of 3.0 or more is kept, while 2.9 becomes null.
     */
    public static final float MIN_STAR_RATING = 3;

    /***
     * Ad Type consts
     */
    public static class AD_TYPE {
        public static final int UNKNOWN = 0;

        public static final int VIDEO = 1;

        public static final int IMAGE = 2;

        public static final int LIVE = 3;
    }

    /**
     * Interaction Type consts
     */
    public static class INTERACTION_TYPE {
        public static final int UNKNOWN = 0;

        public static final int APP = 1;

        public static final int H5 = 2;

        public static final int DEEPLINK = 3;
    }

    @Nullable
    public String title;

    @Nullable
    public String advertiser;

    @Nullable
    public String body;

    @Nullable
    public String callToAction;

    @Nullable
    public MCNativeAdImage icon;

    @Nullable
    public View iconView;

    public View optionsView;

    @Nullable
    public View mediaView;

    @Nullable
    public MCNativeAdImage mainImage;

    /**
     * Stays 0 if the builder never set it.
     */
    public float mediaContentAspectRatio;

    @Nullable
    public Double starRating;

    public boolean templateNativeAd;

    public double videoDuration;

    public int adType;

    public int interactionType;

    /**
     * Not copied from the builder, so it starts false; setExpired turns it on and nothing in this
     * class turns it off again.
     */
    public boolean expired;

    /**
     * Stays null until setNativeAdView is called, and performClick does nothing while it is null.
     */
    public MCNativeAdView nativeAdView;

    /**
     * Each constructor fills only one of drawable or uri, so the other stays null. Callers should
     * check both getters.
     */
    public static class MCNativeAdImage {
        @Nullable
        public Drawable drawable;

        public Uri uri;

        public MCNativeAdImage(Drawable drawable) {
            this.drawable = drawable;
        }

        public MCNativeAdImage(Uri uri) {
            this.uri = uri;
        }

        @Nullable
        public Drawable getDrawable() {
            return drawable;
        }

        @Nullable
        public Uri getUri() {
            return uri;
        }

        @Override
        public String toString() {
            return "MCNativeAdImage{" +
                    "drawable=" + drawable +
                    ", uri=" + uri +
                    '}';
        }
    }

    /**
     * The fields are public, so they can be assigned directly as well as through the chained
     * setters. Every build() call makes a new ad from the builder's current values, so later
     * builder changes do not alter ads already built, although the View and image objects are
     * shared by reference.
     */
    public static class Builder {
        @Nullable
        public String title;

        @Nullable
        public String advertiser;

        @Nullable
        public String body;

        @Nullable
        public String callToAction;

        @Nullable
        public MCNativeAdImage icon;

        @Nullable
        public View iconView;

        public View optionsView;

        @Nullable
        public View mediaView;

        @Nullable
        public MCNativeAdImage mainImage;

        public float mediaContentAspectRatio;

        @Nullable
        public Double starRating;

        public boolean templateNativeAd;

        public double videoDuration;

        public int adType;

        public int interactionType;

        @NonNull
        public Builder setTitle(@NonNull String title) {
            this.title = title;
            return this;
        }

        @NonNull
        public Builder setAdvertiser(@NonNull String advertiser) {
            this.advertiser = advertiser;
            return this;
        }

        @NonNull
        public Builder setBody(@Nullable String body) {
            this.body = body;
            return this;
        }

        @NonNull
        public Builder setCallToAction(@Nullable String callToAction) {
            this.callToAction = callToAction;
            return this;
        }

        @NonNull
        public Builder setIcon(@Nullable MCNativeAdImage icon) {
            this.icon = icon;
            return this;
        }

        @NonNull
        public Builder setIconView(@Nullable View iconView) {
            this.iconView = iconView;
            return this;
        }

        @NonNull
        public Builder setOptionsView(@Nullable View optionsView) {
            this.optionsView = optionsView;
            return this;
        }

        @NonNull
        public Builder setMediaView(@Nullable View mediaView) {
            this.mediaView = mediaView;
            return this;
        }

        @NonNull
        public Builder setMainImage(@Nullable MCNativeAdImage mainImage) {
            this.mainImage = mainImage;
            return this;
        }

        @NonNull
        public Builder setMediaContentAspectRatio(float mediaContentAspectRatio) {
            this.mediaContentAspectRatio = mediaContentAspectRatio;
            return this;
        }

        @NonNull
        public Builder setStarRating(@Nullable Double starRating) {
            this.starRating = starRating;
            return this;
        }

        /**
         * Although the name reads like a query, this is a setter that returns the builder.
         */
        @NonNull
        public Builder isTemplateNativeAd(boolean isTemplateNativeAd) {
            this.templateNativeAd = isTemplateNativeAd;
            return this;
        }

        @NonNull
        public Builder setVideoDuration(double videoDuration) {
            this.videoDuration = videoDuration;
            return this;
        }

        @NonNull
        public Builder setAdType(int adType) {
            this.adType = adType;
            return this;
        }

        @NonNull
        public Builder setInteractionType(int interactionType) {
            this.interactionType = interactionType;
            return this;
        }

        @NonNull
        public MCNativeAd build() {
            return new MCNativeAd(this);
        }
    }

    /**
     * Delegates to setBuilder, so a null builder leaves every field at its Java default instead of
     * throwing.
     */
    public MCNativeAd(@NonNull Builder builder) {
        setBuilder(builder);
    }

    /**
     * Leaves every field at its default: null references, 0 for numbers and false for flags.
     */
    public MCNativeAd() {

    }

    /**
     * Can be called again on an existing ad; it then overwrites every builder-backed field,
     * including with nulls, but leaves expired and nativeAdView untouched. A null builder only
     * logs an error and changes nothing.
     */
    public void setBuilder(@Nullable Builder builder) {
        if (builder == null) {
            Log.e("velvatra", "setBuilder error, builder = null");
            return;
        }
        this.title = builder.title;
        this.advertiser = builder.advertiser;
        this.body = builder.body;
        this.callToAction = builder.callToAction;
        this.icon = builder.icon;
        this.iconView = builder.iconView;
        this.optionsView = builder.optionsView;
        this.mediaView = builder.mediaView;
        this.mainImage = builder.mainImage;
        this.mediaContentAspectRatio = builder.mediaContentAspectRatio;
        // A null rating stays null, and a rating below MIN_STAR_RATING is also stored as null. For
        // example, 4.5 is kept while 2.0 becomes null, so getStarRating returns null for both
        // missing and too-low ratings.
        this.starRating = builder.starRating == null ? null : (builder.starRating >= MIN_STAR_RATING ? builder.starRating : null);
        this.templateNativeAd = builder.templateNativeAd;
        this.videoDuration = builder.videoDuration;
        this.adType = builder.adType;
        this.interactionType = builder.interactionType;
    }

    @Nullable
    public final String getTitle() {
        return this.title;
    }

    @Nullable
    public final String getAdvertiser() {
        return this.advertiser;
    }

    @Nullable
    public final String getBody() {
        return this.body;
    }

    @Nullable
    public final String getCallToAction() {
        return this.callToAction;
    }

    @Nullable
    public final MCNativeAdImage getIcon() {
        return this.icon;
    }

    @Nullable
    public final View getIconView() {
        return iconView;
    }

    @Nullable
    public final View getOptionsView() {
        return optionsView;
    }

    @Nullable
    public final View getMediaView() {
        return mediaView;
    }

    @Nullable
    public final MCNativeAdImage getMainImage() {
        return this.mainImage;
    }

    public final float getMediaContentAspectRatio() {
        return this.mediaContentAspectRatio;
    }

    @Nullable
    public final Double getStarRating() {
        return this.starRating;
    }

    public final boolean isExpired() {
        return expired;
    }

    /**
     * One-way switch with no matching method to clear the flag.
     */
    public void setExpired() {
        expired = true;
    }

    /**
     * Links the rendered view so performClick can reach its call-to-action button. Passing null
     * unlinks it.
     */
    public void setNativeAdView(MCNativeAdView nativeAdView) {
        this.nativeAdView = nativeAdView;
    }

    public boolean isTemplateNativeAd() {
        return templateNativeAd;
    }

    public double getVideoDuration() {
        return videoDuration;
    }

    public int getAdType() {
        return adType;
    }

    public int getInteractionType() {
        return interactionType;
    }

    public void prepareForInteraction(List<View> clickViewList, ViewGroup nativeVideoLayout) {
    }

    public boolean isContainerClickable() {
        return false;
    }

    /**
     * Marked UiThread because it triggers View.performClick, which runs the button's listeners.
     */
    @UiThread
    public void performClick() {
        // Forward the click to the ad view's call-to-action button
        if (nativeAdView != null) {
            View callToActionButton = nativeAdView.getCallToActionButton();
            // The view may have no call-to-action button, in which case the click is silently
            // dropped.
            if (callToActionButton != null) {
                callToActionButton.performClick();
            }
        }
    }

}
