/*
 * A Closeable resource that can also report whether it is still alive.
 */
package com.daltetra.dip.io;

import java.io.Closeable;

public interface AlivenessCheckableAndClosable extends Closeable {
    boolean isAlive();
}
