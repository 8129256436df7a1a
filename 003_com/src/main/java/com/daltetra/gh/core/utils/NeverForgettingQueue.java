package com.daltetra.gh.core.utils;

import java.util.AbstractQueue;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.function.Function;

/**
 * A FIFO queue that takes each key only once: an item whose key was already added is refused, even
 * after it left the queue.
 */
public class NeverForgettingQueue<T> extends AbstractQueue<T> {

    private final Function<T, ?> keyExtractor;
    private final LinkedList<T> items = new LinkedList<>();
    private final Set<Object> seenKeys = new HashSet<>();

    public NeverForgettingQueue(Function<T, ?> keyExtractor) {
        this.keyExtractor = keyExtractor;
    }

    @Override
    public boolean offer(T item) {
        if (!seenKeys.add(keyExtractor.apply(item))) {
            return false;
        }
        return items.add(item);
    }

    @Override
    public T poll() {
        return items.poll();
    }

    @Override
    public T peek() {
        return items.peek();
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
