/*
 * Turns consumer calls into an indented trace: a start call logs at the current depth and then
 * goes one level deeper, an end call goes back one level before logging, and values log at the
 * current depth, so each start and its end share a depth.
 */
package com.daltetra.dip.input.formats.parquet;

import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.RecordConsumer;

/**
 * A record consumer that writes nothing and describes each event it receives, one message per
 * event, to a logger, with the nesting depth of messages, fields and groups.
 */
public class LoggingRecordConsumer extends RecordConsumer {

    public interface RecordConsumerLogger {
        void log(int depth, String message);
    }

    private final RecordConsumerLogger logger;
    /**
     * Relies on start and end calls coming in pairs; for example startMessage logs at 0,
     * startField at 1, addInteger at 2, endField at 1 and endMessage at 0.
     */
    private int depth = 0;

    public LoggingRecordConsumer(RecordConsumerLogger logger) {
        this.logger = logger;
    }

    @Override
    public void startMessage() {
        logger.log(depth++, "<message>");
    }

    @Override
    public void endMessage() {
        logger.log(--depth, "</message>");
    }

    @Override
    public void startField(String field, int index) {
        logger.log(depth++, "<" + field + " index=" + index + ">");
    }

    @Override
    public void endField(String field, int index) {
        logger.log(--depth, "</" + field + " index=" + index + ">");
    }

    @Override
    public void startGroup() {
        logger.log(depth++, "<group>");
    }

    @Override
    public void endGroup() {
        logger.log(--depth, "</group>");
    }

    @Override
    public void addInteger(int value) {
        logger.log(depth, "int: " + value);
    }

    @Override
    public void addLong(long value) {
        logger.log(depth, "long: " + value);
    }

    @Override
    public void addBoolean(boolean value) {
        logger.log(depth, "boolean: " + value);
    }

    @Override
    public void addBinary(Binary value) {
        // The binary bytes are decoded as UTF-8 text for the trace.
        logger.log(depth, "binary: " + value.toStringUsingUTF8());
    }

    @Override
    public void addFloat(float value) {
        logger.log(depth, "float: " + value);
    }

    @Override
    public void addDouble(double value) {
        logger.log(depth, "double: " + value);
    }
}
