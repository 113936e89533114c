package com.varbto.utils.api;

/**
 * Stand-in for the maker's separate ANR/performance library (not served by any registry):
 * told of each main-thread stall that the watchdog catches, with the stall's timestamp.
 */
public interface OnAnrListener {
    void onAnrDetected(long timestamp);
}
