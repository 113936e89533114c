/*
 * Immutable reward made of a non-negative amount and a label, built through create or
 * createDefault, with toString printing both.
 */
package com.velvatra.core.api;

import androidx.annotation.NonNull;

public class MCRewardImpl implements MCReward {
    @NonNull
    public static MCReward createDefault() {
        // The default has amount 0 and an empty label, which the constructor accepts because 0
        // passes its check.
        return create(0, "");
    }

    @NonNull
    public static MCReward create(final int amount, @NonNull final String label) {
        return new MCRewardImpl(amount, label);
    }

    public final String label;
    public final int amount;

    public MCRewardImpl(final int amount, @NonNull final String label) {
        // Zero is allowed; a negative amount throws before any field is set, so no reward object
        // is made.
        if (amount >= 0) {
            this.label = label;
            this.amount = amount;
        } else {
            throw new IllegalArgumentException("Reward amount must be greater than or equal to 0");
        }
    }

    @Override
    public final String getLabel() {
        return label;
    }

    @Override
    public final int getAmount() {
        return amount;
    }

    @NonNull
    @Override
    public String toString() {
        return "MCReward{"
                + "amount=" + amount
                + ", label=" + label
                + "}";
    }
}
