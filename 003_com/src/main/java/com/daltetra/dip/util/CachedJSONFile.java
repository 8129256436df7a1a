package com.daltetra.dip.util;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

/**
 * A JSON file read into an object of the given class, kept in memory and read again only when the
 * file has changed on disk.
 */
public class CachedJSONFile<T> {
    private final File file;
    private final Class<T> clazz;

    private T cached;
    private long cachedTS = -1;

    public CachedJSONFile(File file, Class<T> clazz) {
        this.file = file;
        this.clazz = clazz;
    }

    /**
     * The cached object itself, that the caller must not modify; null when the file does not exist.
     */
    public synchronized T getUnsafe() throws IOException {
        if (!file.isFile()) {
            clear();
            return null;
        }
        long ts = file.lastModified();
        if (cached == null || ts != cachedTS) {
            cached = JSON.parseFile(file, clazz);
            cachedTS = ts;
        }
        return cached;
    }

    /**
     * A copy of the content, that the caller may modify; null when the file does not exist.
     */
    public synchronized T get() throws IOException {
        T o = getUnsafe();
        return o == null ? null : JSON.deepCopy(o);
    }

    public synchronized void write(T o) throws IOException {
        DKUFileUtils.mkdirsParent(file);
        JSON.prettyToFile(o, file);
        clear();
    }

    /** Forgets the cached content, so that the next read goes to the file */
    public synchronized void clear() {
        cached = null;
        cachedTS = -1;
    }
}
