/*
 * Shared constants for ad requests: string keys for parameter maps, integer codes for ad-choices
 * placement, orientation, privacy and mediation ids, string loss-reason codes, and two enums for
 * price source and currency. Nothing here holds state, so constants can be read in any order.
 */
package com.velvatra.core.api;

public class MCAdConst {
    /**
     * Keys are plain lowercase strings. The value of CP_LOAD_MODE does not spell its name, so
     * match on the constant rather than retyping the text.
     */
    public static class KEY {
        public static final String AD_WIDTH = "key_width";
        public static final String AD_HEIGHT = "key_height";
        public static final String AD_ORIENTATION = "ad_orientation";
        public static final String AD_SOUND = "ad_sound";

        /**
         * Same text as the top-level USER_ID below, so either constant addresses the same map
         * entry.
         */
        public static final String USER_ID = "user_id";
        public static final String USER_CUSTOM_DATA = "user_custom_data";
        public static final String WECHAT_APPID = "wechat_app_id";
        public static final String REWARD_NAME = "reward_name";
        public static final String REWARD_AMOUNT = "reward_amount";
        public static final String AD_IS_SUPPORT_DEEP_LINK = "ad_is_support_deep_link";
        public static final String AD_CLICK_CONFIRM_STATUS = "ad_click_confirm_status";
        public static final String AD_CHOICES_PLACEMENT = "ad_choices_placement";
        public static final String CP_PLACEMENT_ID = "cp_placement_id";
        public static final String CP_LOAD_MODE = "cp_pre_md";
        public static final String APP_LOGO_ID = "app_logo_id";
        public static final String APP_NAME = "app_name";
        public static final String M_S = "m_s";
        public static final String CUSTOM_DISLIKE_DIALOG = "custom_dislike_dialog";
    }

    public static final String USER_ID = "user_id";
    // 0=top-left; 1=top-right; 2=bottom-right; 3=bottom-left 4=hide ad choice

    public final static int AD_CHOICES_PLACEMENT_TOP_LEFT = 0;
    public final static int AD_CHOICES_PLACEMENT_TOP_RIGHT = 1;
    public final static int AD_CHOICES_PLACEMENT_BOTTOM_RIGHT = 2;
    public final static int AD_CHOICES_PLACEMENT_BOTTOM_LEFT = 3;
    public final static int AD_CHOICES_PLACEMENT_INVISIBLE = 4;

    public final static String EXTRA_CUSTOM_DATA = "extra_custom_data";
    public final static String EXTRA_PLACEMENT_SCENARIO_ID = "extra_placement_scenario_id";

    public static class ORIENTATION {
        public final static int VERTICAL = 1;
        public final static int HORIZONTAL = 2;
    }
    /**
     * Non-static inner class. Its constants are compile-time constants, so reading them by class
     * name needs no MCAdConst instance. The same holds for PRIVACY.
     */
    public class MEDIATION_REQUEST_PARAMS_KEY {
        public static final String PLACEMENT_ID = "placement_id";
        public static final String SLOT_ID = "slot_id";
    }
    public class PRIVACY{
        public final static int PERSIONALIZED_ALLOW_STATUS = 1;
        public final static int PERSIONALIZED_LIMIT_STATUS = 2;
    }

    /**
     * Each constant carries an explicit int code (0 to 5, in declaration order). Lookups go
     * through that code, not through ordinal().
     */
    public enum MCAdNetworkPriceType {

        LOADED(0),
        STRATEGY(1),
        ESTIMATE(2),
        REAL_ILRD(3),
        SDK_API(4),
        SERVER(5);
        public final int value;

        MCAdNetworkPriceType(int value) {
            this.value = value;
        }

        /**
         * Linear scan over values(). An unknown code such as 9 or -1 yields LOADED, so the result
         * cannot tell an unknown code from a real 0.
         */
        public static MCAdNetworkPriceType fromValue(int value) {
            for (MCAdNetworkPriceType ecpmType : MCAdNetworkPriceType.values()) {
                if (ecpmType.value == value) {
                    return ecpmType;
                }
            }
            // 找不到匹配的值时返回默认值
            return MCAdNetworkPriceType.LOADED;
        }

        /**
         * Builds a new array on every call, in declaration order, so a caller may modify it
         * without affecting others.
         */
        public static MCAdNetworkPriceType[] allTypes() {
            return new MCAdNetworkPriceType[]{LOADED, STRATEGY, ESTIMATE, REAL_ILRD, SDK_API, SERVER};
        }

        public int getValue() {
            return value;
        }
    }

    public static class MediationId {
        /**
         * Ids are 1, 2 and 4; no constant uses 3.
         */
        public static final int MEDIATION_ID_TOPON = 1;
        public static final int MEDIATION_ID_MAX = 2;
        public static final int MEDIATION_ID_ADMOB = 4;
    }

    /**
     * Codes are strings, so compare them with equals, not ==.
     */
    public static class LossReason {
        public static final String LOSS_TO_AUCTION_FLOOR = "100";
        public static final String LOSS_TO_HIGHER_BID = "102";
        public static final String LOSS_TO_NORMAL = "103";
    }
    public enum CURRENCY{
        USD,
        CNY;

        /**
         * Returns a new array each call, USD first, then CNY.
         */
        public static CURRENCY[] allCurrencies(){
            return new CURRENCY[]{USD, CNY};
        }
    }
}
