package com.daltetra.dip.formats.delta;

/**
 * Meant for try-with-resources, so the previous context class loader comes back even when the body
 * throws.
 */
public class DeltaReaderClassLoaderLoader implements AutoCloseable {
    private final ClassLoader oldClassloader;

    // Switches the thread context class loader to this class's loader until closed.
    public DeltaReaderClassLoaderLoader() {
        oldClassloader = Thread.currentThread().getContextClassLoader();
        ClassLoader newClassloader = getClass().getClassLoader();
        Thread.currentThread().setContextClassLoader(newClassloader);
    }

    @Override
    public void close() {
        Thread.currentThread().setContextClassLoader(oldClassloader);
    }
}
