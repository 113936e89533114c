/*
 * Tracks registered clients by identity and tells one listener whenever the combined state flips,
 * that state being enabled with at least one client. Changes are queued under the lock and
 * delivered in order outside it, by the thread that started dispatching. Other threads that change
 * state during that time only add to the queue.
 */
package com.velvatra.core.metrics;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;

public final class StateNotifier {
    public interface StateListener {
        void onActiveChanged(boolean active);
    }

    public final Object lock = new Object();
    /**
     * Keyed by identity, so two distinct clients that are equal by equals() still count as two.
     */
    public final IdentityHashMap<Object, Boolean> listeners = new IdentityHashMap<Object, Boolean>();
    public final ArrayDeque<Boolean> pendingStates = new ArrayDeque<Boolean>();
    public final StateListener listener;
    public boolean enabled = true;
    public boolean active;
    public boolean dispatching;

    public StateNotifier(StateListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is required");
        }
        this.listener = listener;
    }

    public void register(Object client) {
        if (client == null) {
            return;
        }
        updateListener(client, true);
    }

    public void unregister(Object client) {
        if (client == null) {
            return;
        }
        updateListener(client, false);
    }

    /**
     * Has the same effect as unregister.
     */
    public void detach(Object client) {
        if (client == null) {
            return;
        }
        updateListener(client, false);
    }

    /**
     * Adding a client that is already present, or removing one that is absent, returns early
     * without touching active, so no state is queued.
     */
    public final void updateListener(Object client, boolean add) {
        boolean shouldFlush = false;
        synchronized (lock) {
            if (add) {
                if (listeners.containsKey(client)) {
                    return;
                }
                listeners.put(client, Boolean.TRUE);
            } else if (listeners.remove(client) == null) {
                return;
            }
            shouldFlush = refreshActive();
        }
        if (shouldFlush) {
            flushPending();
        }
    }

    public void setEnabled(boolean enabled) {
        boolean shouldFlush = false;
        synchronized (lock) {
            if (this.enabled == enabled) {
                return;
            }
            this.enabled = enabled;
            shouldFlush = refreshActive();
        }
        if (shouldFlush) {
            flushPending();
        }
    }

    public boolean isActive() {
        synchronized (lock) {
            return active;
        }
    }

    /**
     * Must be called while holding lock. Returns true only to the caller that should drain the
     * queue. For example, when enabled with no clients, the first register makes next true, queues
     * true and sets dispatching. A second register during that drain finds no change and queues
     * nothing.
     */
    public final boolean refreshActive() {
        boolean next = enabled && !listeners.isEmpty();
        if (next == active) {
            return false;
        }
        active = next;
        pendingStates.addLast(Boolean.valueOf(next));
        // When another thread is already draining, the new state is left for that thread to
        // deliver.
        if (dispatching) {
            return false;
        }
        dispatching = true;
        return true;
    }

    /**
     * The listener runs outside the lock, so it may call register or setEnabled; those calls queue
     * states that this same loop then delivers. dispatching is cleared inside the lock only once
     * the queue is empty, so a queued state always has a thread to deliver it.
     */
    public final void flushPending() {
        while (true) {
            Boolean state;
            synchronized (lock) {
                state = pendingStates.pollFirst();
                if (state == null) {
                    dispatching = false;
                    return;
                }
            }
            listener.onActiveChanged(state.booleanValue());
        }
    }
}
