package com.velvatra.core.api;

/**
 * Set by the app to follow the events of the single ad sources behind one placement.
 */
public interface NetworkAdSourceEventListener {

    void notifyAdSourceEvent(AdSourceEvent event, MCAdInfo adInfo, AdSourceError error);
}
