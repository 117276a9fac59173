/*
 * Keeps a FIFO of any objects behind its own lock. Each change republishes the count into the
 * volatile size so it can be read without locking, and poll returns null once the queue is empty.
 */
package cn.jpush.im.android.common;

import java.util.LinkedList;

/** The messages that wait for MessageNotifier to start. */
public class PendingQueue {
    /** How many are waiting. */
    public volatile int size;
    private final LinkedList<Object> items = new LinkedList<Object>();

    public synchronized void offer(Object item) {
        items.add(item);
        size = items.size();
    }

    public synchronized Object poll() {
        Object item = items.poll();
        size = items.size();
        return item;
    }

    public synchronized boolean isNotEmpty() {
        return !items.isEmpty();
    }

    public synchronized void clear() {
        items.clear();
        size = 0;
    }
}
