/*
 * Connects Spring MVC to the JSON utility, so that request parameters and bodies are parsed from
 * JSON and return values are written as JSON. isJsonifiable decides which target types qualify.
 * springToTypeConverter rebuilds a generic java Type from Spring's TypeDescriptor, so the
 * TypeToken keeps element types. parse calls JSON.parse and turns any failure into a
 * MalformedRequestException. ParamsConverter applies this to String request parameters leniently,
 * while BodyConverter reads bodies strictly and serialises results with JSON.json.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;
import org.springframework.core.convert.converter.GenericConverter;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.GenericHttpMessageConverter;
import org.springframework.web.multipart.MultipartFile;

public class DkuJsonForSpring {
	// Multipart, servlet and simple value types are not handled as JSON
	public static boolean isJsonifiable(Type type) {
		// For a ParameterizedType only the raw type is checked, so List<MultipartFile> counts as
		// JSON-able because List itself is neither excluded nor simple. Wildcard, type-variable
		// and generic-array types return false.
		if (type instanceof Class<?>) {
    		Class<?> clazz = (Class<?>) type;
    		return !(MultipartFile.class.isAssignableFrom(clazz) ||
                     ServletRequest.class.isAssignableFrom(clazz) || ServletResponse.class.isAssignableFrom(clazz)) &&
                !BeanUtils.isSimpleValueType(clazz);
    	} else if (type instanceof ParameterizedType) {
    		ParameterizedType parameterizedType = (ParameterizedType) type;
            return isJsonifiable(parameterizedType.getRawType());
    	} else {
    		return false;
    	}
	}

	/**
	 * Any exception from JSON.parse is rethrown as a MalformedRequestException naming the type and
	 * the source. A null result passes when strict is false and is rejected when strict is true.
	 * Parameters pass false and bodies pass true.
	 */
	private static <T> T parse(String json, TypeToken<T> type, String sourceDescription, boolean strict) {
		T object;
		try {
			object = JSON.parse(json, type);
		} catch(Exception e) {
			throw new DKUControllerBase.MalformedRequestException("Could not parse a " + type + " from " + sourceDescription, e);
		}
		if(object == null && strict) {
			throw new DKUControllerBase.MalformedRequestException("Could not parse a " + type + " from " + sourceDescription);
		}
		return object;
	}

	@VisibleForTesting
    static Type springToTypeConverter(TypeDescriptor springType) {
		// Rebuild generic collection, array and map types from the Spring descriptor;
		// falls back to the raw type when element, key or value types are unknown
		if(springType.isCollection()) {
			// For List<String> the element descriptor yields String, so the result is the
			// parameterized type List<String>. With no element descriptor the method falls through
			// and returns the raw List.
			TypeDescriptor springElementType = springType.getElementTypeDescriptor();
			if (springElementType != null) {
				return $Gson$Types.newParameterizedTypeWithOwner(null, springType.getType(), springToTypeConverter(springElementType));
			}
		} else if(springType.isArray()) {
			// Array elements are converted recursively, so int[][] stays a two-level array type.
			return $Gson$Types.arrayOf(springToTypeConverter(springType.getElementTypeDescriptor()));
		} else if (springType.isMap()) {
			TypeDescriptor mapKeySpringType = springType.getMapKeyTypeDescriptor();
			TypeDescriptor mapValueSpringType = springType.getMapValueTypeDescriptor();
			if(mapKeySpringType != null && mapValueSpringType != null) {
				// Key and value types are used as their raw classes, without recursion. The raw
				// map type is returned when either descriptor is unknown.
				return $Gson$Types.newParameterizedTypeWithOwner(null, springType.getType(), mapKeySpringType.getType(), mapValueSpringType.getType());
			}
		}
		return springType.getType();
	}

	public static class ParamsConverter implements ConditionalGenericConverter {

		@Override
		public boolean matches(TypeDescriptor sourceType, TypeDescriptor targetType) {
			// Only String sources whose target is JSON-able are handled. Simple targets such as
			// int or String keep Spring's standard conversion.
			return sourceType.getType().equals(String.class) && isJsonifiable(springToTypeConverter(targetType));

		}

		@Override
		public Set<GenericConverter.ConvertiblePair> getConvertibleTypes() {
			// With no listed pairs, Spring's GenericConversionService keeps this converter as a
			// global one and asks matches about every source and target pair.
			return null;
		}

		@Override
		public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
			TypeToken<?> typeToken = TypeToken.get(springToTypeConverter(targetType));
			// Lenient parse: a parameter that parses to null gives a null argument rather than an
			// error.
			return parse((String) source, typeToken, "request parameter", false);
		}
	}

	public static class BodyConverter implements GenericHttpMessageConverter<Object> {
		/**
		 * These are the media types accepted for reading and writing, via isMimeTypeCompatible.
		 */
		private static final List<MediaType> SUPPORTED_MEDIA_TYPES = ImmutableList.of(
			MediaType.APPLICATION_JSON, MediaType.APPLICATION_OCTET_STREAM
		);

		@Override
		public List<MediaType> getSupportedMediaTypes() {
			return SUPPORTED_MEDIA_TYPES;
		}

		@Override
		public boolean canRead(Type type, Class<?> notUsefulContextClass, MediaType mediaType) {
			// A missing content type is accepted, and the context class is ignored.
			return isJsonifiable(type) && (mediaType == null || isMimeTypeCompatible(mediaType));
		}

		@Override
		public boolean canRead(Class<?> type, MediaType mediaType) {
			return canRead(type, null, mediaType);
		}

		@Override
		public boolean canWrite(Class<?> type, MediaType mediaType) {
			return isJsonifiable(type) && (mediaType == null || MediaType.ALL.equals(mediaType) || isMimeTypeCompatible(mediaType));
		}

		@Override
		public boolean canWrite(Type type, Class<?> clazz, MediaType mediaType) {
			// Only the raw class decides; the generic type is ignored.
			return canWrite(clazz, mediaType);
		}

		private boolean isMimeTypeCompatible(MediaType mediaType) {
			for (MediaType supportedType : SUPPORTED_MEDIA_TYPES) {
				if (supportedType.isCompatibleWith(mediaType)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Object read(Type type, Class<?> notUsefulContextClass, HttpInputMessage httpInputMessage) throws IOException {
			try (InputStream inputStream = httpInputMessage.getBody()) {
				// The whole body is read as UTF-8, and a null stream becomes an empty string. That
				// string still goes through the strict parse.
				String json = inputStream == null ? "" : IOUtils.toString(inputStream, Charsets.UTF_8);
				return parse(json, TypeToken.get(type), "request body", true);
			}
		}

		@Override
		public Object read(Class<?> type, HttpInputMessage httpInputMessage) throws IOException {
			return read(type, null, httpInputMessage);
		}

		@Override
		public void write(Object o, MediaType mediaType, HttpOutputMessage httpOutputMessage) throws IOException {
			// The negotiated media type is set on the headers before the body stream is opened and
			// written.
			httpOutputMessage.getHeaders().setContentType(mediaType);
			try(OutputStream outputStream = httpOutputMessage.getBody()) {
				IOUtils.write(JSON.json(o), outputStream);
			}
		}

		@Override
		public void write(Object o, Type type, MediaType mediaType, HttpOutputMessage httpOutputMessage) throws IOException {
			// The generic type is ignored, so serialisation depends only on the object's runtime
			// value.
			write(o, mediaType, httpOutputMessage);
		}
	}
}
