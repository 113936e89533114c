package com.varbto.utils.api;

/**
 * Stand-in for the maker's separate ANR/performance library (not served by any registry):
 * a registered SDK's extra text, written into the stall file beside the main thread's stack.
 */
public interface OnAnrInfoProvider {
    String onAnrInfoRequired(long timestampMs, boolean flag);
}
