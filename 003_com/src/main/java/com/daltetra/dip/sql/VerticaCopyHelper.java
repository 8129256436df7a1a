/*
 * Runs a Vertica COPY from InputStreams through the driver's copy-stream API, reached by
 * reflection so that no compile-time driver dependency is needed. The public createCopyStream
 * resolves and caches the constructor and method handles on first use, then builds one stream
 * object from the COPY statement. addStream, execute, getRowCount, getRejects and finish each
 * invoke the matching method on that object, so createCopyStream must be called before any of
 * them.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.SQLConnectionProvider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.List;

public class VerticaCopyHelper {

    Class<?> verticaConnectionClass;
    Class<?> verticaCopyStreamClass;

    Constructor<?> verticaCopyStreamCtor;
    Method addStreamMethod;
    Method executeMethod;
    Method getRowCountMethod;
    Method getRejectsMethod;
    Method finishMethod;
    
    Object verticaCopyStream = null;

    public VerticaCopyHelper() throws ClassNotFoundException, NoSuchMethodException, IOException {}

    private void setupClasses(Connection conn) throws ClassNotFoundException, NoSuchMethodException, SecurityException {
        // The null check makes the lookup run once per helper, and later calls reuse these handles
        // whatever connection is passed.
        if (verticaConnectionClass == null) {
            // The classes are resolved through the loader that loaded the connection's class,
            // where the driver lives.
            ClassLoader classLoader = conn.getClass().getClassLoader();
            verticaConnectionClass = classLoader.loadClass("com.vertica.jdbc.VerticaConnection");
            verticaCopyStreamClass = classLoader.loadClass("com.vertica.jdbc.VerticaCopyStream");

            verticaCopyStreamCtor = verticaCopyStreamClass.getConstructor(verticaConnectionClass, String.class);
            addStreamMethod = verticaCopyStreamClass.getMethod("addStream", InputStream.class);
            executeMethod = verticaCopyStreamClass.getMethod("execute");
            getRowCountMethod = verticaCopyStreamClass.getMethod("getRowCount");
            getRejectsMethod = verticaCopyStreamClass.getMethod("getRejects");
            finishMethod = verticaCopyStreamClass.getMethod("finish");
        }
    }

    public void createCopyStream(SQLConnectionProvider.SQLConnectionWrapper conn, String copySql) throws Exception {
        // The raw connection is unwrapped because the copy-stream constructor takes the driver's
        // connection type.
        Connection c = conn.getConnectionUnsafe(true);
        setupClasses(c);
        createCopyStream(c, copySql);
    }

    private void createCopyStream(Connection conn, String copySql) throws IllegalArgumentException, InstantiationException,
            IllegalAccessException, InvocationTargetException {
        // This replaces any earlier stream object, and newInstance throws IllegalArgumentException
        // if the connection is not an instance of the loaded VerticaConnection class.
        verticaCopyStream = verticaCopyStreamCtor.newInstance(conn, copySql);
    }

    public void addStream(InputStream is) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // Exceptions thrown by the driver reach the caller wrapped in InvocationTargetException.
        addStreamMethod.invoke(verticaCopyStream, is);
    }

    public void execute() throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        executeMethod.invoke(verticaCopyStream);
    }

    public long getRowCount() throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // The boxed result from invoke is cast to long.
        return (long) getRowCountMethod.invoke(verticaCopyStream);
    }

    @SuppressWarnings("unchecked")
    public List<Long> getRejects() throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        return (List<Long>) getRejectsMethod.invoke(verticaCopyStream);
    }

    public void finish() throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        finishMethod.invoke(verticaCopyStream);
    }

}
