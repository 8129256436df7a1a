package com.daltetra.dip.utils;

/**
 * A held lock, released when closed (typically at the end of a try-with-resources block).
 */
@FunctionalInterface
public interface AutoCloseableLock extends AutoCloseable {
    @Override
    void close();
}
