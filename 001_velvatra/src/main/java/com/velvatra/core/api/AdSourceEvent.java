package com.velvatra.core.api;

/**
 * Event of a single ad source, passed from an adapter to a NetworkAdSourceEventListener.
 */
public enum AdSourceEvent {
}
