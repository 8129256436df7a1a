// Stand-in for the YXDB library class YxdbReader, which is not served by the registries of this build (see the class comment).
package com.ralvilix.yxdb;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Stand-in for the YXDB library class YxdbReader, which is not served by the registries of this
 * build. No served package reads the YXDB file format, so this build refuses it: opening a
 * reader fails with an IOException that says so, and no reader ever exists. The members are the
 * ones the product calls; YxdbField itself ships with the product (part 002_com).
 */
public class YxdbReader {
    static final String NOT_SUPPORTED = "YXDB files are not supported by this build";

    public long numRecords;

    public YxdbReader(InputStream stream) throws IOException {
        throw new IOException(NOT_SUPPORTED);
    }

    /**
     * The fields of the file, as YxdbField (the product's own copy of that class, in part
     * 002_com, which this module can't depend on; the caller's list type picks it).
     */
    public <F> List<F> listFields() {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    public boolean next() throws IOException {
        throw new IOException(NOT_SUPPORTED);
    }

    public String readString(int index) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    public byte[] readBlob(int index) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    public Byte readByte(int index) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    public Double readDouble(int index) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    public Long readLong(int index) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    public Boolean readBoolean(int index) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    public LocalDate readDate(int index) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    public LocalDateTime readDateTime(int index) {
        throw new UnsupportedOperationException(NOT_SUPPORTED);
    }

    public void close() throws IOException {
    }
}
