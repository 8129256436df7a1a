/*
 * Wraps a ReadOnlyFS in a java.lang.reflect.Proxy that forwards each call to it, then logs the
 * method name, the arguments and the elapsed time through the given logger; equals, hashCode and
 * toString go through the handler too.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.utils.DKULogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Logs every call made to a ReadOnlyFS, with its arguments and how long it took.
 */
public class MonitoredReadFS {
    private MonitoredReadFS() {
    }

    public static ReadOnlyFS build(ReadOnlyFS fs, DKULogger logger) {
        return (ReadOnlyFS) Proxy.newProxyInstance(ReadOnlyFS.class.getClassLoader(), new Class<?>[] { ReadOnlyFS.class },
                (proxy, method, args) -> {
                    long start = System.nanoTime();
                    try {
                        // Rethrowing the cause hands callers the delegate's own IOException
                        // instead of the reflection wrapper.
                        return method.invoke(fs, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    } finally {
                        // Runs for failed calls too; args is null for methods without parameters;
                        // nanoseconds divided by 1000, so 2,500,000 ns logs as 2500us.
                        logger.infoV("%s%s took %dus", method.getName(), args == null ? "()" : Arrays.toString(args),
                                (System.nanoTime() - start) / 1000);
                    }
                });
    }
}
