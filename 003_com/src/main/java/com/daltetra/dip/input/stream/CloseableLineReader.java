package com.daltetra.dip.input.stream;

import java.io.Closeable;

/**
 * A line reader that must be closed.
 */
public interface CloseableLineReader extends LineReader, Closeable {
}
