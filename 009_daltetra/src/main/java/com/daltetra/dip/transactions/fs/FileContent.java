/*
 * Holds one file body in up to three forms (an object serialised as JSON, a string, or a byte
 * array) and converts between them lazily, caching each derived form in its field. Each factory
 * sets one source form, or only a length. Getters look for an existing form in a fixed order and
 * convert through UTF-8 or JSON as needed. Every accessor is synchronized, so concurrent callers
 * see and fill the same cached fields.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.nio.charset.StandardCharsets;

public final class FileContent {

    @VisibleForTesting String string;
    @VisibleForTesting Object object;
    @VisibleForTesting byte[] bytes;
    
    /**
     * -1 means unknown. fromBytes and emptyWithLength set it, and getLength computes it otherwise.
     */
    private long length = -1 ;

    private FileContent() {
    }

    public static <T> FileContent fromObject(T obj) {
        FileContent fc = new FileContent();
        fc.object = Preconditions.checkNotNull(obj);
        fc.string = null;
        fc.bytes = null;
        return fc;
    }
    /**
     * Carries only a length: hasContent() is false and every getAs method throws RuntimeException.
     */
    public static FileContent emptyWithLength(long length) {
        FileContent fc = new FileContent();
        fc.length = length;
        return fc;
    }
    public static FileContent fromBytes(byte[] bytes) {
        FileContent fc = new FileContent();
        fc.object = null;
        fc.string = null;
        fc.bytes = Preconditions.checkNotNull(bytes);
        fc.length = bytes.length;
        return fc;
    }
    public static FileContent fromString(String string) {
        FileContent fc = new FileContent();
        fc.object = null;
        fc.string = Preconditions.checkNotNull(string);
        fc.bytes = null;
        return fc;
    }
    
    public synchronized long getLength() {
        // The length is the UTF-8 byte count, e.g. fromString("é") gives 2, and the computed bytes
        // stay cached.
        if (length == -1) {
            length = getAsBytes().length;
        }
        return length;
    }

    /**
     * Parses a new instance in every case, so the caller may change it. An object source is
     * serialised first and its bytes are cached.
     */
    public synchronized <T> T getAsNewObject(Class<T> clazz) {
        if (string != null) {
            return JSON.parse(string, clazz);
        } else if (bytes != null) {
            return JSON.parse(bytes, clazz);
        } else if (object != null) {
            bytes = JSON.prettyToBytesAsFile(object);
            return JSON.parse(bytes, clazz);
        } else {
            throw new RuntimeException("Unreacheable");
        } 
    }
    @SuppressWarnings("unchecked")
    public synchronized <T> T getAsObject(Class<T> clazz) {
        // The stored object itself is returned when it already has the requested class, so changes
        // to it are shared.
        if (clazz.isInstance(object)) {
            return (T)object;
        }
        if (string != null) {
            object = JSON.parse(string, clazz);
            return (T)object;
        } else if (bytes != null) {
            object = JSON.parse(bytes, clazz);
            return (T)object;
        } else if (object != null && !clazz.isInstance(object)) {
            String backToString = JSON.prettyAsFile(object);
            return JSON.parse(backToString, clazz);
        } else {
            throw new RuntimeException("Unreacheable");
        } 
    }
    public synchronized String getAsString() {
        if (string != null) {
            return string;
        } else if (bytes != null) {
            string = new String(bytes, StandardCharsets.UTF_8);
            return string;
        } else if (object != null) {
            string = JSON.prettyAsFile(object);
            return string;
        } else {
            throw new RuntimeException("Unreacheable");
        } 
    }
    public synchronized byte[] getAsBytes() {
        if (bytes != null) {
            return bytes;
        } else if (string != null) {
            bytes = string.getBytes(StandardCharsets.UTF_8);
            return bytes;
        } else if (object != null) {
            bytes = JSON.prettyToBytesAsFile(object);
            return bytes;
        } else {
            throw new RuntimeException("Unreacheable");
        } 
    }
    public synchronized boolean hasContent() {
        return string != null || object != null || bytes != null;
    }
}
