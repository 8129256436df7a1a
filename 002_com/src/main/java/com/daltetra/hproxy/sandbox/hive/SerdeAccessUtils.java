/*
 * Calls Hive SerDe operations through reflection against whichever base class is on the classpath,
 * so the same code works with either the older SerDe or the newer AbstractSerDe. The constructor
 * resolves that base class once. Each public operation looks up its Method on the base class the
 * first time it is needed, keeps it in a field, and invokes it on the serde object it is given.
 * Reflective failures are rethrown as SerDeException, except in getSerializedClass, which throws
 * IllegalStateException.
 */
package com.daltetra.hproxy.sandbox.hive;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;

/**
 * Note: we need this indirection as the AbstractSerDe/SerDe breaks signature
 * 
 * Serde access utils to allow access to the SerDe class whether the base class is the old org.apache.hadoop.hive.serde2.SerDe or the new org.apache.hadoop.hive.serde2.AbstractSerDe
 */
public class SerdeAccessUtils {

    public SerdeAccessUtils() {
        // The base class is resolved at construction, so a missing Hive base class fails here with
        // IllegalStateException rather than on the first operation.
        serdeClass = getSerdeBaseClass();
    }

    private Class<?> getSerdeBaseClass() {
        // Try to find the SerDe old base class
        try {
            // The old base class is tried first, so when both classes are present every later
            // lookup uses SerDe.
            return this.getClass().getClassLoader().loadClass("org.apache.hadoop.hive.serde2.SerDe");
        } catch (ClassNotFoundException e1) {
            // Only a warning, because the newer base class may still be found below.
            logger.warn("The old org.apache.hadoop.hive.serde2.SerDe is not available", e1);
        }

        // Try to find the AbstractSerDe new base class
        try {
            return this.getClass().getClassLoader().loadClass("org.apache.hadoop.hive.serde2.AbstractSerDe");
        } catch (ClassNotFoundException e2) {
        	logger.error("The new org.apache.hadoop.hive.serde2.AbstractSerDe is not available either", e2);
        }

        // Reached only when neither class could be loaded.
        throw new IllegalStateException("No hive base serde class available");
    }

    /**
     * The base serde class, i.e. either org.apache.hadoop.hive.serde2.SerDe or org.apache.hadoop.hive.serde2.AbstractSerDe
     */
    private final Class<?> serdeClass;

    /**
     * Each Method field stays null until its fetch method runs, and is then reused for every later
     * call.
     */
    private Method initializeMethod;
    private Method getSerializedClassMethod;
    private Method getObjectInspectorMethod;
    private Method serializeMethod;
    private Method deserializeMethod;

    public boolean isSerde(Object serde) {
        // True when the object's class is the base class or a subtype of it; a null serde throws
        // NullPointerException here.
        return serdeClass.isAssignableFrom(serde.getClass());
    }

    public void initialize(Object serde, Configuration configuration, Properties properties) throws SerDeException {
        try {
            fetchInitializeMethod();
            // The Method is taken from the base class, so invoke dispatches to the serde's own
            // override. An exception thrown inside the serde arrives wrapped in
            // InvocationTargetException and becomes the cause of the SerDeException.
            initializeMethod.invoke(serde, configuration, properties);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new SerDeException("Failed to get and call initialize", e);
        }
    }

    public Class<? extends Writable> getSerializedClass(Object serde) {
        try {
            fetchGetSerializedClassMethod();
            // Unchecked cast: the returned Class is not checked against Writable here.
            return (Class<? extends Writable>) getSerializedClassMethod.invoke(serde);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // Unchecked exception, because this method declares no checked SerDeException.
            throw new IllegalStateException("Serde class found but failed to getSerializedClass", e);
        }
    }

    public ObjectInspector getObjectInspector(Object serde) throws SerDeException {
        try {
            fetchGetObjectInspectorMethod();
            return (ObjectInspector) getObjectInspectorMethod.invoke(serde);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new SerDeException("Failed to get and call getObjectInspector", e);
        }
    }

    public Writable serialize(Object serde, Object row, ObjectInspector inspector) throws SerDeException {
        try {
            fetchSerializeMethod();
            return (Writable) serializeMethod.invoke(serde, row, inspector);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new SerDeException("Failed to get and call serialize", e);
        }
    }

    public Object deserialize(Object serde, Writable value) throws SerDeException {
        try {
            fetchDeserializeMethod();
            // Returns whatever row object the serde produces, without a cast.
            return deserializeMethod.invoke(serde, value);
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new SerDeException("Failed to get and call deserialize", e);
        }
    }

    /**
     * The parameter types must match the base-class declaration exactly, otherwise getMethod
     * throws NoSuchMethodException and the caller wraps it in an exception.
     */
    private void fetchInitializeMethod() throws NoSuchMethodException {
        if (initializeMethod == null) {
            initializeMethod = serdeClass.getMethod("initialize", Configuration.class, Properties.class);
        }
    }

    private void fetchGetSerializedClassMethod() throws NoSuchMethodException {
        if (getSerializedClassMethod == null) {
            getSerializedClassMethod = serdeClass.getMethod("getSerializedClass");
        }
    }

    private void fetchGetObjectInspectorMethod() throws NoSuchMethodException {
        if (getObjectInspectorMethod == null) {
            getObjectInspectorMethod = serdeClass.getMethod("getObjectInspector");
        }
    }

    private void fetchSerializeMethod() throws NoSuchMethodException {
        if (serializeMethod == null) {
            serializeMethod = serdeClass.getMethod("serialize", Object.class, ObjectInspector.class);
        }
    }

    private void fetchDeserializeMethod() throws NoSuchMethodException {
        if (deserializeMethod == null) {
            deserializeMethod = serdeClass.getMethod("deserialize", Writable.class);
        }
    }

    private static Logger logger = Logger.getLogger("dip.hive.serde.utils");

}
