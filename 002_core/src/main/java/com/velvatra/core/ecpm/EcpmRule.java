/*
 * Describes one rule, read from JSON, that ties a "last N shows" window and a "last N hours"
 * window to one of three scopes: the whole app, a set of ad format codes, or a set of placement
 * ids. parse builds a rule only when the fields its scope needs are present. matches tests whether
 * a given placement and format fall under the rule. toKeys expands it into lookup keys built by
 * EcpmRuleManager. The scope string read at parse time decides which of the two lists is filled;
 * the other stays empty.
 */
package com.velvatra.core.ecpm;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EcpmRule {

    /**
     * These are the only three scope values handled; any other scopeType makes matches return
     * false and toKeys return an empty list.
     */
    public static final String SCOPE_APP = "app";
    public static final String SCOPE_AD_TYPE = "ad_type";
    public static final String SCOPE_PL = "pl";

    public final String ruleId;
    /**
     * Holds -1 when the JSON field was absent; parse does not check the range.
     */
    public final int lastNShow;
    public final int lastNHour;
    public final String scopeType;
    public final List<Integer> formats;
    public final List<String> plIds;

    public EcpmRule(String ruleId, int lastNShow, int lastNHour, String scopeType,
                    List<Integer> formats, List<String> plIds) {
        this.ruleId = ruleId;
        this.lastNShow = lastNShow;
        this.lastNHour = lastNHour;
        this.scopeType = scopeType;
        // A null list becomes an empty list and any other is wrapped read-only, so matches and
        // toKeys can iterate without null checks. The wrapper is a view, so later changes to the
        // caller's list still show through.
        this.formats = formats == null ? Collections.<Integer>emptyList() : Collections.unmodifiableList(formats);
        this.plIds = plIds == null ? Collections.<String>emptyList() : Collections.unmodifiableList(plIds);
    }

    /**
     * Parse a JSON object into an EcpmRule. Returns null when required fields are missing
     * or the scope_type is unknown / unsupported.
     */
    public static EcpmRule parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            // optString gives an empty string for a missing key, so the emptiness check below also
            // rejects a missing rule_id.
            String ruleId = json.optString("rule_id");
            if (TextUtils.isEmpty(ruleId)) {
                return null;
            }
            String scopeType = json.optString("scope_type");
            // optInt falls back to -1 when the key is missing or not numeric, so an absent window
            // is stored as -1 rather than rejecting the rule.
            int lastNShow = json.optInt("last_n_show", -1);
            int lastNHour = json.optInt("last_n_hour", -1);

            if (SCOPE_APP.equals(scopeType)) {
                // An app-scope rule needs no list, so both stored lists end up empty.
                return new EcpmRule(ruleId, lastNShow, lastNHour, scopeType, null, null);
            } else if (SCOPE_AD_TYPE.equals(scopeType)) {
                JSONArray arr = json.optJSONArray("formats");
                if (arr == null) {
                    return null;
                }
                if (arr.length() == 0) {
                    return null;
                }
                // Each element is read with optInt, so a non-numeric element becomes 0 rather than
                // failing. For example, ["1", "x"] gives [1, 0].
                List<Integer> formats = new ArrayList<>(arr.length());
                for (int i = 0; i < arr.length(); i++) {
                    formats.add(arr.optInt(i));
                }
                return new EcpmRule(ruleId, lastNShow, lastNHour, scopeType, formats, null);
            } else if (SCOPE_PL.equals(scopeType)) {
                JSONArray arr = json.optJSONArray("pl_ids");
                if (arr == null) {
                    return null;
                }
                if (arr.length() == 0) {
                    return null;
                }
                List<String> plIds = new ArrayList<>(arr.length());
                for (int i = 0; i < arr.length(); i++) {
                    String plId = arr.optString(i);
                    // Empty or missing entries are dropped, and the rule is rejected below if none
                    // remain, so a parsed pl rule always holds at least one id.
                    if (!TextUtils.isEmpty(plId)) {
                        plIds.add(plId);
                    }
                }
                if (plIds.isEmpty()) {
                    return null;
                }
                return new EcpmRule(ruleId, lastNShow, lastNHour, scopeType, null, plIds);
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    public String getRuleId() {
        return ruleId;
    }

    public int getLastNShow() {
        return lastNShow;
    }

    public int getLastNHour() {
        return lastNHour;
    }

    public String getScopeType() {
        return scopeType;
    }

    public List<Integer> getFormats() {
        return formats;
    }

    public List<String> getPlIds() {
        return plIds;
    }

    /**
     * Check whether this rule applies to the given placement id and format value.
     */
    public boolean matches(String plId, String formatValue) {
        // An app-scope rule matches every placement and format, including null or empty ones.
        if (SCOPE_APP.equals(scopeType)) {
            return true;
        } else if (SCOPE_AD_TYPE.equals(scopeType)) {
            if (TextUtils.isEmpty(formatValue)) {
                return false;
            }
            for (Integer f : formats) {
                // Format codes are compared as decimal strings, so formatValue "3" matches code 3
                // but "03" does not.
                if (f != null && String.valueOf(f).equals(formatValue)) {
                    return true;
                }
            }
            return false;
        } else if (SCOPE_PL.equals(scopeType)) {
            // contains uses exact string equality, and a null or empty plId never matches.
            return !TextUtils.isEmpty(plId) && plIds.contains(plId);
        }
        return false;
    }

    /**
     * Expand this rule into its lookup keys.
     * <p>
     * app -> single key "app:-"
     * ad_type -> one key per format value via {@link EcpmRuleManager#typeKey(int)}
     * pl -> one key per placement id via {@link EcpmRuleManager#plKey(String)}
     */
    public List<String> toKeys() {
        List<String> keys = new ArrayList<>();
        if (SCOPE_APP.equals(scopeType)) {
            // The app key is a fixed literal here, not one built by EcpmRuleManager.
            keys.add("app:-");
        } else if (SCOPE_AD_TYPE.equals(scopeType)) {
            for (Integer f : formats) {
                // Lists built by parse hold no nulls, but this guard also covers lists passed
                // straight to the constructor.
                if (f != null) {
                    keys.add(EcpmRuleManager.typeKey(f));
                }
            }
        } else if (SCOPE_PL.equals(scopeType)) {
            for (String plId : plIds) {
                keys.add(EcpmRuleManager.plKey(plId));
            }
        }
        return keys;
    }

    @Override
    public String toString() {
        // The lists print through their own toString, e.g. formats=[1, 2].
        return "EcpmRule{"
                + "ruleId=" + ruleId
                + ", lastNShow=" + lastNShow
                + ", lastNHour=" + lastNHour
                + ", scopeType=" + scopeType
                + ", formats=" + formats
                + ", plIds=" + plIds
                + "}";
    }
}
