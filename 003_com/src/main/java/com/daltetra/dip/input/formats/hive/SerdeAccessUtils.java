/*
 * Drives a Hive serializer/deserializer through reflection, so the same code works whether Hive's
 * serde base type is the older SerDe or the newer AbstractSerDe. The base type is resolved once
 * and stored statically. Each instance looks up a needed Method on that base type on first use and
 * keeps it in a field. Each public call invokes the cached Method on the passed object, so
 * dispatch reaches the concrete serde's override.
 */
package com.daltetra.dip.input.formats.hive;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.hive.HiveCodes;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.io.Writable;
import org.apache.log4j.Logger;

public class SerdeAccessUtils {
	
	/**
	 * Stays null until a load succeeds; if both lookups fail the exception leaves it null, so the
	 * next constructor call tries again.
	 */
	private static Class<?> serdeClassCache = null;
	private static Class<?> getSerdeBaseClass() {
		if (serdeClassCache == null) {
			try {
				// old Hive
				serdeClassCache = SerdeAccessUtils.class.getClassLoader().loadClass("org.apache.hadoop.hive.serde2.SerDe");
			} catch (ClassNotFoundException e) {
				logger.warn("The old org.apache.hadoop.hive.serde2.SerDe is not available", e);
				// Fallback for Hive builds without the older type; if this also fails,
				// constructing SerdeAccessUtils fails with the coded error.
				try {
					// new Hive
					serdeClassCache = SerdeAccessUtils.class.getClassLoader().loadClass("org.apache.hadoop.hive.serde2.AbstractSerDe");
				} catch (ClassNotFoundException e2) {
					logger.error("The new org.apache.hadoop.hive.serde2.AbstractSerDe is not available either", e2);
					throw new CodedRuntimeException(HiveCodes.ERR_HIVE_SERDE_CLASS_NOT_AVAILABLE, "No hive base serde class available");
				}
			}
		}
		return serdeClassCache;
	}

	
	/**
	 * Holds the base type rather than a concrete serde class, so one instance can serve any serde
	 * object that isSerde accepts.
	 */
	private final Class<?> serdeClass; 
	
	public SerdeAccessUtils() {
		this.serdeClass = getSerdeBaseClass();
	}
	
	/**
	 * True for the base type itself or any subtype; a null argument throws NullPointerException
	 * from getClass.
	 */
	public boolean isSerde(Object serde) {
		return serdeClass.isAssignableFrom(serde.getClass());
	}

	private Method initializeMethod;
	public void initialize(Object serde, Configuration configuration, Properties properties) throws SerDeException {
		try {
			// The lookup runs only on this instance's first call, and later calls reuse the cached
			// Method. An exception thrown inside the serde's own initialize arrives as
			// InvocationTargetException and is rewrapped as SerDeException.
			fetchInitializeMethod();
			initializeMethod.invoke(serde, configuration, properties);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new SerDeException("Failed to get and call initialize", e);
		}
	}

	private Method getSerializedClassMethod;
	@SuppressWarnings("unchecked")
	public Class<? extends Writable> getSerializedClass(Object serde) {
		try {
			fetchGetSerializedClassMethod();
			// Unlike the other wrappers, failures here are rethrown unchecked, so callers need no
			// throws clause.
			return (Class<? extends Writable>) getSerializedClassMethod.invoke(serde);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new CodedRuntimeException(HiveCodes.ERR_HIVE_SERDE_CLASS_NOT_AVAILABLE, "Serde class found but failed to getSerializedClass", e);
		}
	}	

	private Method getObjectInspectorMethod;
	public ObjectInspector getObjectInspector(Object serde) throws SerDeException {
		try {
			fetchGetObjectInspectorMethod();
			return (ObjectInspector) getObjectInspectorMethod.invoke(serde);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new SerDeException("Failed to get and call getObjectInspector", e);
		}
	}

	private Method serializeMethod;
	public Writable serialize(Object serde, Object obj, ObjectInspector objInspector) throws SerDeException {
		try {
			fetchSerializeMethod();
			return (Writable) serializeMethod.invoke(serde, obj, objInspector);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new SerDeException("Failed to get and call serialize", e);
		}
	}

	private Method deserializeMethod;
	public Object deserialize(Object serde, Writable value) throws SerDeException {
		try {
			fetchDeserializeMethod();
			return deserializeMethod.invoke(serde, value);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new SerDeException("Failed to get and call deserialize", e);
		}
	}

	/**
	 * getMethod needs exact parameter types and finds public methods, inherited ones included, on
	 * the base type; the fetch methods below follow the same lazy pattern.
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

	/**
	 * Initialized after serdeClassCache in textual order, but getSerdeBaseClass runs only from the
	 * constructor, after static initialization has finished, so logger is already set.
	 */
	private static Logger logger = Logger.getLogger("dip.hive.serde.utils");
}
