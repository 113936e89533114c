package com.velvatra.core.api;

/**
 * Error of a single ad source, passed along with an AdSourceEvent.
 */
public class AdSourceError {
}
