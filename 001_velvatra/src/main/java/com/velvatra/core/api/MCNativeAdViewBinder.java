/*
 * Holds the layout or ready-made view that a native ad is rendered into, together with the view id
 * of each ad element inside it. Callers fill a Builder through its chained setters, each of which
 * stores one id and returns the same Builder, then call build, which passes every Builder field
 * into the private constructor. An id of -1 marks an element that was never set, and
 * layoutResourceId is -1 when the Builder started from a View. The binder keeps the Builder's
 * extras map object itself, not a copy.
 */
package com.velvatra.core.api;

import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import java.util.HashMap;
import java.util.Map;

/**
 * Binder for native ad view.
 */
public class MCNativeAdViewBinder {

    /**
     * Mutable collector for the binder's values; apart from mainView and layoutResourceId every
     * field is public and non-final, so it can also be assigned directly before build.
     */
    public static class Builder {
        /**
         * Null when the Builder was created from a layout resource id only.
         */
        public final View mainView;
        @LayoutRes
        public final int layoutResourceId;
        /**
         * Every element id starts at -1, and that value stays in the built binder for any element
         * whose setter is never called.
         */
        @IdRes
        public int titleTextViewId = -1;
        @IdRes
        public int advertiserTextViewId = -1;
        @IdRes
        public int bodyTextViewId = -1;
        @IdRes
        public int iconImageViewId = -1;
        @IdRes
        public int iconContentViewId = -1;

        @IdRes
        public int starRatingContentViewGroupId = -1;
        @IdRes
        public int optionsContentViewGroupId = -1;
        @IdRes
        public int optionsContentFrameLayoutId = -1;
        @IdRes
        public int mediaContentViewGroupId = -1;
        @IdRes
        public int mediaContentFrameLayoutId = -1;
        @IdRes
        public int callToActionButtonId = -1;
        @IdRes
        public int dislikeViewId = -1;
        @IdRes
        public int warningViewId = -1;
        @IdRes
        public int sponserViewId = -1;

        /**
         * Each Builder starts with its own empty map; setExtras replaces the reference, and a null
         * passed there is stored as is.
         */
        public Map<String, Object> extraMap = new HashMap();

        /**
         * Layout-only form: mainView stays null.
         */
        public Builder(@LayoutRes int layoutResourceId) {
            this(layoutResourceId, null);
        }

        /**
         * View-only form: layoutResourceId is set to -1.
         */
        public Builder(View mainView) {
            this(-1, mainView);
        }

        /**
         * Both constructors above end here; nothing is checked, so both values may be given, or a
         * -1 id with a null view.
         */
        public Builder(@LayoutRes int layoutResourceId, View mainView) {
            this.layoutResourceId = layoutResourceId;
            this.mainView = mainView;
        }

        public Builder setTitleTextViewId(@IdRes int titleTextViewId) {
            this.titleTextViewId = titleTextViewId;
            return this;
        }

        public Builder setAdvertiserTextViewId(@IdRes int advertiserTextViewId) {
            this.advertiserTextViewId = advertiserTextViewId;
            return this;
        }

        public Builder setBodyTextViewId(@IdRes int bodyTextViewId) {
            this.bodyTextViewId = bodyTextViewId;
            return this;
        }

        public Builder setIconImageViewId(@IdRes int iconImageViewId) {
            this.iconImageViewId = iconImageViewId;
            return this;
        }

        @Deprecated
        public Builder setIconContentViewId(@IdRes int iconContentViewId) {
            this.iconContentViewId = iconContentViewId;
            return this;
        }

        public Builder setOptionsContentViewGroupId(@IdRes int optionsContentViewGroupId) {
            this.optionsContentViewGroupId = optionsContentViewGroupId;
            return this;
        }

        @Deprecated
        public Builder setOptionsContentFrameLayoutId(@IdRes int optionsContentFrameLayoutId) {
            this.optionsContentFrameLayoutId = optionsContentFrameLayoutId;
            return this;
        }

        public Builder setStarRatingContentViewGroupId(@IdRes int starRatingContentViewGroupId) {
            this.starRatingContentViewGroupId = starRatingContentViewGroupId;
            return this;
        }

        public Builder setMediaContentViewGroupId(@IdRes int mediaContentViewGroupId) {
            this.mediaContentViewGroupId = mediaContentViewGroupId;
            return this;
        }

        @Deprecated
        public Builder setMediaContentFrameLayoutId(@IdRes int mediaContentFrameLayoutId) {
            this.mediaContentFrameLayoutId = mediaContentFrameLayoutId;
            return this;
        }

        public Builder setCallToActionButtonId(@IdRes int callToActionButtonId) {
            this.callToActionButtonId = callToActionButtonId;
            return this;
        }

        public Builder setDislikeViewId(@IdRes int dislikeViewId) {
            this.dislikeViewId = dislikeViewId;
            return this;
        }

        public Builder setWarningViewId(@IdRes int warningViewId) {
            this.warningViewId = warningViewId;
            return this;
        }

        public Builder setSponserViewId(@IdRes int sponserViewId) {
            this.sponserViewId = sponserViewId;
            return this;
        }

        /**
         * The map object is kept, not copied, so later changes the caller makes to it show up in
         * every binder built from this Builder.
         */
        public Builder setExtras(Map<String, Object> extraMap) {
            this.extraMap = extraMap;
            return this;
        }

        /**
         * Each call makes a new binder from the current field values; calling it again after more
         * setter calls gives a second binder with the new ids, while both share the same extras
         * map.
         */
        public MCNativeAdViewBinder build() {
            return new MCNativeAdViewBinder(mainView, layoutResourceId, titleTextViewId,
                    advertiserTextViewId, bodyTextViewId, iconImageViewId, iconContentViewId, starRatingContentViewGroupId,
                    optionsContentViewGroupId, optionsContentFrameLayoutId, mediaContentViewGroupId, mediaContentFrameLayoutId,
                    callToActionButtonId, dislikeViewId, warningViewId, sponserViewId, extraMap);
        }
    }

    @LayoutRes
    protected final int layoutResourceId;
    @IdRes
    protected final int titleTextViewId;
    @IdRes
    protected final int advertiserTextViewId;
    @IdRes
    protected final int bodyTextViewId;
    @IdRes
    protected final int iconImageViewId;
    @IdRes
    protected final int iconContentViewId;

    @IdRes
    protected final int starRatingContentViewGroupId;
    @IdRes
    protected final int optionsContentViewGroupId;
    @IdRes
    protected final int optionsContentFrameLayoutId;
    @IdRes
    protected final int mediaContentViewGroupId;
    @IdRes
    protected final int mediaContentFrameLayoutId;
    @IdRes
    protected final int callToActionButtonId;
    @IdRes
    protected final int dislikeViewId;
    /**
     * Unlike the ids above, this field, sponserViewId and extraMap are not final, so code in the
     * same package can reassign them after construction.
     */
    @IdRes
    protected int warningViewId;
    @IdRes
    protected int sponserViewId;

    protected final View mainView;
    protected Map<String, Object> extraMap;

    /**
     * Private, so Builder.build is the only way to create a binder; the argument order here must
     * match the order build passes them, since many adjacent parameters are plain ints and a swap
     * would still compile.
     */
    private MCNativeAdViewBinder(View mainView, @LayoutRes int layoutResourceId, int titleTextViewId, int advertiserTextViewId, int bodyTextViewId,
                                 int iconImageViewId, int iconContentViewId, int starRatingContentViewGroupId, int optionsContentViewGroupId,
                                 int optionsContentFrameLayoutId, int mediaContentViewGroupId, int mediaContentFrameLayoutId, int callToActionButtonId,
                                 int dislikeViewId, int warningViewId, int sponserViewId, Map<String, Object> extraMap) {
        this.mainView = mainView;
        this.layoutResourceId = layoutResourceId;
        this.titleTextViewId = titleTextViewId;
        this.advertiserTextViewId = advertiserTextViewId;
        this.bodyTextViewId = bodyTextViewId;
        this.iconImageViewId = iconImageViewId;
        this.iconContentViewId = iconContentViewId;
        this.starRatingContentViewGroupId = starRatingContentViewGroupId;
        this.optionsContentViewGroupId = optionsContentViewGroupId;
        this.optionsContentFrameLayoutId = optionsContentFrameLayoutId;
        this.mediaContentViewGroupId = mediaContentViewGroupId;
        this.mediaContentFrameLayoutId = mediaContentFrameLayoutId;
        this.callToActionButtonId = callToActionButtonId;
        this.dislikeViewId = dislikeViewId;
        this.warningViewId = warningViewId;
        this.sponserViewId = sponserViewId;
        this.extraMap = extraMap;
    }
}
