/*
 * Converts cache values to and from bytes for Ehcache, with the path chosen by the class given at
 * construction. When that class implements the nested WithCustomCacheSerializer interface, each
 * value writes and reads its own binary form through Data streams; otherwise it goes through the
 * JSON helper. read creates a fresh instance through the no-argument constructor before filling
 * it. equals compares a new serialization with the stored buffer.
 */
package com.daltetra.dip.utils;

import com.daltetra.dip.util.DKUIOUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

import org.ehcache.core.util.ByteBufferInputStream;
import org.ehcache.spi.serialization.Serializer;
import org.ehcache.spi.serialization.SerializerException;

public class DKUEhcacheSerializer<T> implements Serializer<T> {
	
	
	/**
	 * An implementation's deserializeFromCache must read exactly what its serializeToCache wrote,
	 * in the same order, because serialize stores those bytes with nothing added around them.
	 */
	public static interface WithCustomCacheSerializer {
		public void serializeToCache(DataOutputStream os) throws IOException;
		public void deserializeFromCache(DataInputStream is) throws IOException;		
	}
	
	/**
	 * This class, not the runtime type of each value, picks the custom or JSON path in both
	 * directions.
	 */
	final Class<T> clazz;
			
	public DKUEhcacheSerializer(Class<T> clazz) {
		this.clazz=clazz;
	}
	
	@Override
	public ByteBuffer serialize(T o) throws SerializerException {
		if(WithCustomCacheSerializer.class.isAssignableFrom(clazz)) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				((WithCustomCacheSerializer) o).serializeToCache(new DataOutputStream(bos));
				return ByteBuffer.wrap(bos.toByteArray());
			} catch (IOException e) {
				throw new SerializerException(e);
			}
		}
		return ByteBuffer.wrap(JSON.toBytes(o));
	}

	@Override
	public T read(ByteBuffer byteBuffer) throws SerializerException {
		try {
			if(WithCustomCacheSerializer.class.isAssignableFrom(clazz)) {
				final Constructor<T> ctor = clazz.getDeclaredConstructor();
				// The no-argument constructor may be private, since setAccessible lets it be
				// called. A class without one fails with NoSuchMethodException, which is rethrown
				// as SerializerException.
				ctor.setAccessible(true);
				T instance = ctor.newInstance();
				((WithCustomCacheSerializer) instance).deserializeFromCache(new DataInputStream(new ByteBufferInputStream(byteBuffer)));
				return instance;			
			}
			return (T) JSON.parse(DKUIOUtils.toByteArray(byteBuffer, byteBuffer.limit()), clazz);
		} catch (IOException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
			throw new SerializerException(e);
		}
	}

	@Override
	public boolean equals(T rhs, ByteBuffer byteBuffer) throws ClassNotFoundException, SerializerException {
		// ByteBuffer.equals compares the remaining bytes, so this is true only when the new
		// serialization is byte-for-byte identical to the stored value from the buffer's position
		// onward.
		return serialize(rhs).equals(byteBuffer);
	}


}
