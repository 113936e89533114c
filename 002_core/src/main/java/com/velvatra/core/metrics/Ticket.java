package com.velvatra.core.metrics;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One-shot token that can be claimed at most once, safely across threads.
 */
public final class Ticket {
    /** Where the ticket was issued. */
    public enum Origin {
        PLACEMENT_LOAD,
        SOURCE_REQUEST,
        BIDDING
    }

    /** Shared sentinel; tryClaim always returns false. */
    public static final Ticket SPENT = new Ticket(null, true);

    public final Origin origin;
    /** A spent ticket can never be claimed. */
    public final boolean spent;
    public final AtomicBoolean claimed = new AtomicBoolean();

    public Ticket(Origin origin) {
        this(origin, false);
    }

    public Ticket(Origin origin, boolean spent) {
        this.origin = origin;
        this.spent = spent;
    }

    public Origin getOrigin() {
        return origin;
    }

    /** Only the first successful caller returns true; a spent ticket always returns false. */
    public boolean tryClaim() {
        // spent is checked first, so a spent ticket never sets claimed. The compareAndSet lets
        // exactly one concurrent caller win.
        return !spent && claimed.compareAndSet(false, true);
    }
}
