/*
 * Bounded FIFO queue guarded by the object's monitor: put waits while the queue holds capacity
 * items, and every take form waits until at least one item is present. Each change ends with
 * notifyAll so waiting producers and consumers all re-check their conditions.
 */
package com.lorvidex.neurozoid.list;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class BlockingQueue<T> {

    private Queue<T> queue = new LinkedList<T>();

    private int capacity = 1000;

    public BlockingQueue(int capacity) {
        this.capacity = capacity;
    }

    public synchronized void put(T element) throws InterruptedException {
        // The check is equality, so a capacity of 0 makes every put wait, while a negative one
        // never blocks.
        while (queue.size() == capacity) {
            wait();
        }

        queue.add(element);
        notifyAll();
    }

    public synchronized T take() throws InterruptedException {
        while (queue.isEmpty()) {
            wait();
        }

        T item = queue.remove();
        notifyAll();
        return item;
    }

    public synchronized List<T> take(int maxItems) throws InterruptedException {
        while (queue.isEmpty()) {
            wait();
        }

        ArrayList<T> res = new ArrayList<T>();
        // Removes at most maxItems, e.g. 5 queued with maxItems 3 returns 3 and leaves 2; maxItems
        // of 0 or less returns an empty list after waiting.
        while (queue.size() > 0 && res.size() < maxItems) {
            res.add(queue.remove());
        }

        notifyAll();
        return res;
    }

    public synchronized List<T> takeAll() throws InterruptedException {
        while (queue.isEmpty()) {
            wait();
        }

        ArrayList<T> res = new ArrayList<T>();
        while (queue.size() > 0) {
            res.add(queue.remove());
        }

        notifyAll();
        return res;
    }

    public synchronized int size() {
        return queue.size();
    }

}
