package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.utils.CrudeJSONifiableObjectSizeEstimator;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.nio.charset.StandardCharsets;

/**
 * Holds one file's content in up to three forms (parsed object, string, bytes). Missing forms are
 * derived on demand and kept, so repeated reads stay cheap. Every factory except emptyWithLength
 * sets exactly one form.
 */
public final class FileContent {
    @VisibleForTesting
    String string;
    @VisibleForTesting
    Object object;
    @VisibleForTesting
    byte[] bytes;

    /**
     * -1 means not computed yet. getLength then derives it from the byte form and caches it.
     */
    private long length = -1;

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
     * Carries only a length, with no content. hasContent is false, and every getAs method throws.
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
        if (length == -1) {
            // This counts UTF-8 bytes, not characters: the string "é" gives a length of 2.
            length = getAsBytes().length;
        }
        return length;
    }

    /**
     * Less efficient than getAsObject, but doesn't keep the new Object
     */
    public synchronized <T> T getAsNewObject(Class<T> clazz) {
        if (string != null) {
            return JSON.parse(string, clazz);
        } else if (bytes != null) {
            return JSON.parse(bytes, clazz);
        } else if (object != null) {
            // This code does not set this.object, only the serialized bytes are kept
            bytes = JSON.prettyToBytesAsFile(object);
            return JSON.parse(bytes, clazz);
        } else {
            throw new RuntimeException("Unreacheable");
        }
    }

    public synchronized <T> T getAsObject(Class<T> clazz) {
        if (clazz.isInstance(object)) {
            // Returns the held instance itself, so every caller shares, and can mutate, the cached
            // object.
            return (T) object;
        } else if (string != null) {
            // Only the object is replaced. The string is kept, so getAsString still returns the
            // original text.
            object = JSON.parse(string, clazz);
            return (T) object;
        } else if (bytes != null) {
            object = JSON.parse(bytes, clazz);
            return (T) object;
        } else if (object != null && !clazz.isInstance(object)) {
            // The held object is of another class: convert it through JSON
            String backToString = JSON.prettyAsFile(object);
            // The converted value is not stored, so the held object keeps its original class.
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
        return !(string == null && object == null && bytes == null);
    }

    public synchronized String inspectionData() {
        return String.format(
                "hasString=%s hasObject=%s hasBytes=%s strBytes=%d objBytesJSON=%d bytesBytes=%d detailedObject=[%s]",
                string != null, object != null, bytes != null, string == null ? 0 : string.length() * 2,
                object == null ? 0 : JSON.prettyAsFile(object).length() * 2, bytes == null ? 0 : bytes.length,
                object == null ? 0 : CrudeJSONifiableObjectSizeEstimator.estimateObjectSize(object));
    }

    public synchronized String fullDumpObject() {
        return object == null ? "null" : CrudeJSONifiableObjectSizeEstimator.dumpObjectStructure(object);
    }

}
