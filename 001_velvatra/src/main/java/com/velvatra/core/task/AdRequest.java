package com.velvatra.core.task;

/**
 * A timed job handed to AdManager: a timeout, a retry or a fallback timer. The instance itself is
 * the key under which it is scheduled and cancelled.
 */
public interface AdRequest extends Runnable {
}
