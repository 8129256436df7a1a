/*
 * Keeps at most a fixed number of items as soft references in insertion order, newest last, so the
 * garbage collector may reclaim them. Adding removes any earlier reference to the same object and
 * trims the oldest; iteration prunes cleared references and walks a snapshot.
 */
package com.daltetra.dip.pivot.backend.sql.cache;

import com.daltetra.dip.utils.DKULogger;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class LRUList<T> implements Iterable<T> {
    private ArrayList<SoftReference<T>> data = new ArrayList<SoftReference<T>>();
    private int size;

    public LRUList(int size) {
        this.size = size;
    }

    public synchronized void addAndCollect(T elm) {
        cleanup();
        // Repeats the scan until no slot holds the same object, since each pass removes one.
        boolean redo = true;
        while (redo) {
            redo = false;
            int currentPos = -1;
            for (int i = 0; i < data.size(); i++) {
                // Identity comparison: equal but distinct objects are all kept.
                if (elm == data.get(i).get()) {
                    currentPos = i;
                    break;
                }
            }
            if (currentPos != -1) {
                data.remove(currentPos);
                redo = true;
            }
        }
        data.add(new SoftReference<T>(elm));
        // With size 15 and 16 entries, index 0, the oldest, is dropped.
        while (data.size() > size) {
            data.remove(0);
        }
    }

    public synchronized int cleanup() {
        int gced = 0;
        Iterator<SoftReference<T>> it = data.iterator();
        while (it.hasNext()) {
            if (it.next().get() == null) {
                it.remove();
                gced++;
            }
        }
        if (gced > 0)
            logger.debug("Cache entries evicted by GC: " + gced);
        return gced;
    }

    /**
     * The copy lets callers loop after the lock is released while adds continue.
     */
    public synchronized Iterator<T> iterator() {
        cleanup();
        ArrayList<T> copiedList = new ArrayList<T>();
        for (SoftReference<T> ref : data) {
            T item = ref.get();
            if (item != null)
                copiedList.add(item);
        }
        return copiedList.iterator();
    }
    
    private static Logger logger = DKULogger.getLogger(LRUList.class);
}
