package com.daltetra.dip.utils.polyjson;

import com.daltetra.dip.utils.Pair;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * A Gson serializer for REST-mapped POJOs with polymorphic JSON rendering
 *
 * To use this:
 * <ul>
 * <li>Annotate your base class using @PolyJSON</li>
 * <li>Build a PolyJSONAdapterFactory and register your subclasses</li>
 * <li>Register the built PolyJSONAdapterFactory in your Gson mapper</li>
 * </ul>
 *
 * When serializing a subclass instance, the generated JSON will contain a synthesized 'type' property containing the
 * type string mapped to the serialized subclass.
 * <p>
 * When deserializing, this 'type' property will be read to determine the object class to instantiate.
 *
 * HOWTO USE A NEW SUBCLASS
 *
 * - Create the new class that extends the base class.
 * - Modify the mapping between a type and the new class:
 *     -> modify the annotation @Mapping{}
 *     -> or register the new subclass in the registry
 */
public class PolyJSONAdapterFactory implements TypeAdapterFactory {
	
	public synchronized String getType(Object object) {
		final Class<?> clazz = object.getClass();
		BiMap<String, Class<?>> registryEntry = initAndLookupRegistry(clazz);
		String type = null;

		if (registryEntry != null) {
			type = registryEntry.inverse().get(clazz);
			if (type != null) {
				return type;
			}
		}
		throw new IllegalArgumentException("No PolyJSON mapping for class " + clazz);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
		final Class<? super T> clazz = type.getRawType();
		final BiMap<String, Class<?>> registryEntry;
		// The registry is a plain HashMap filled lazily, so every lookup holds this factory's
		// monitor.
		synchronized(this) {
			registryEntry = initAndLookupRegistry(clazz);
		}
		if (registryEntry == null) {
			// no polymorphism
			return null;
		}
		// The delegate skips this factory, so writing the fields does not re-enter this adapter.
		final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);

		final TypeAdapter<T> result = new TypeAdapter<T>() {

			@Override
			public void write(JsonWriter out, T value) throws IOException {
				if (value == null) {
					out.nullValue();
					return;
				}

				String type;

				final Class<?> clazz = value.getClass();
				synchronized (PolyJSONAdapterFactory.this) {
					// Lookup is by exact runtime class: a subclass of a mapped subclass has no
					// type unless it is mapped itself.
					type = registryEntry.inverse().get(clazz);
				}

				if (type == null) {
					throw new IllegalArgumentException("Cannot serialize " + clazz + ": no type mapping declared");
				}
					JsonObject jsonObject = delegate.toJsonTree(value).getAsJsonObject();

					// A field named 'type' would collide with the synthesized discriminator.
					if (jsonObject.has("type")) {
						throw new IllegalArgumentException("Property 'type' should not be defined in subclass");
					}

					// 'type' is always emitted as the first member, followed by the delegate's
					// members in their order.
					out.beginObject();
					out.name("type");
					out.value(type);

					for (Map.Entry<String, JsonElement> e : jsonObject.entrySet()) {
						out.name(e.getKey());
						Streams.write(e.getValue(), out);
					}

					out.endObject();

			}

			@Override
			public T read(JsonReader in) throws IOException {
				if (in.peek() == JsonToken.NULL) {
					in.nextNull();
					return null;
				}
				// The whole object is buffered as a tree because 'type' may come after other
				// members; non-object input fails here.
				JsonObject jsonObject = (JsonObject) Streams.parse(in).getAsJsonObject();
				JsonElement typeElement = jsonObject.get("type");

				// Only a JSON string counts; a number, an object or a missing 'type' falls through
				// to the exception below.
				if (typeElement != null && typeElement.isJsonPrimitive() && ((JsonPrimitive) typeElement).isString()) {
					String declaredType = typeElement.getAsString();
					Class<?> subClass;

					synchronized (PolyJSONAdapterFactory.this) {
						subClass = registryEntry.get(declaredType);
					}
					if (subClass == null) {
						throw new JsonParseException("Cannot deserialize " + clazz + ": unknown type \"" + declaredType + "\"");
					}

					// The map is shared by the whole hierarchy, so reading into an intermediate
					// class can name a type mapped to a sibling branch.
					if (!clazz.isAssignableFrom(subClass)) {
						throw new JsonParseException("Cannot deserialize " + clazz + ": type \"" + declaredType + "\" is declared but is mapped to " + subClass + ", which is not assignable to " + clazz);
					}

					// The tree still holds 'type'; it is passed unchanged to the subclass
					// delegate, which again skips this factory.
					TypeAdapter<?> subClassAdapter = gson.getDelegateAdapter(PolyJSONAdapterFactory.this, TypeToken.get(subClass));
					return (T) subClassAdapter.fromJsonTree(jsonObject);
				}

				throw new JsonParseException("Failed to deserialize " + clazz + ": invalid or missing \"type\" property");
			}
		};
		return result;
	}

	/**
	 * Register a type mapping
	 *
	 * @param baseClass A class annotated with @PolyJSON
	 */
	public synchronized <T, U extends T> void register(Class<T> baseClass, Class<U> subClass, String type) {
		// The annotation must be on baseClass itself, not only on one of its ancestors.
		PolyJSON annotation = baseClass.getAnnotation(PolyJSON.class);
		if (annotation == null) {
			throw new IllegalArgumentException("Expected " + baseClass + " to have PolyJSON() annotation");
		}
		// Strict subclass only: mapping the base class to itself is rejected here.
		if (!baseClass.isAssignableFrom(subClass) || baseClass.equals(subClass)) {
			throw new IllegalArgumentException("Expected " + subClass + " to be a subclass of " + baseClass);
		}
		// Loads the annotation mappings first, so a clash between a registered type and an
		// annotated one is detected.
		initAndLookupRegistry(baseClass);
		storeMapping(baseClass, type, subClass);
	}

	/**
	 * Keyed by the annotated class; each BiMap maps type string to subclass. Guarded by this
	 * factory's monitor.
	 */
	private final Map<Class<?>, BiMap<String, Class<?>>> registry = Maps.newHashMap();

	/**
	 * Precondition: the entry for baseClass already exists. Both type and subclass must be unused,
	 * and the subclass concrete.
	 */
	private void storeMapping(Class<?> baseClass, String type, Class<?> subClass) {
		BiMap<String, Class<?>> entry = registry.get(baseClass);
		if (type == null) {
			throw new IllegalArgumentException("Type cannot be null");
		}
		Class<?> existingSubclassForType = entry.get(type);
		if (existingSubclassForType != null) {
			throw new IllegalArgumentException(existingSubclassForType + " already registered for type \"" + type + "\"");
		}
		String existingTypeForSubclass = entry.inverse().get(subClass);
		if (existingTypeForSubclass != null) {
			throw new IllegalArgumentException(subClass + " already registered with type \"" + existingTypeForSubclass + "\"");
		}
		if (subClass.isInterface() || Modifier.isAbstract(subClass.getModifiers())) {
			throw new IllegalArgumentException("Expected " + subClass + " to be concrete");
		}
		entry.put(type, subClass);
	}

	/**
	  * Walk up the superclass chain and return the class carrying the @PolyJSON annotation,
	  * with its annotation. At most one class of the hierarchy may be annotated.
	  */
	private Pair<Class<?>, PolyJSON> findAnnotatedClassInHierarchy(Class<?> aClass) {
		Pair<Class<?>, PolyJSON> output = null;
		// Only superclasses are visited, so interfaces are reached only when the starting class is
		// itself an interface.
		for (; aClass != null; aClass = aClass.getSuperclass()) {
			PolyJSON annotation = aClass.getAnnotation(PolyJSON.class);
			if (annotation != null) {
				if (aClass.isInterface()) {
					throw new IllegalArgumentException("@PolyJSON cannot target interfaces");
				}
				if (output != null) {
					throw new IllegalArgumentException("Unexpected multiple @PolyJSON annotations in hierarchy (" + aClass + " and " + output.first + ")");
				}
				output = new Pair<>(aClass, annotation);
			}
		}
		return output;
	}

	private BiMap<String, Class<?>> initAndLookupRegistry(Class<?> anyClass) {
		Pair<Class<?>, PolyJSON> classAndAnnotation = findAnnotatedClassInHierarchy(anyClass);
		if (classAndAnnotation == null) {
			return null;
		}
		Class<?> annotatedClass = classAndAnnotation.first;
		PolyJSON annotation = classAndAnnotation.second;
		// The entry is stored before its mappings; if one mapping throws, those stored before it
		// stay and the annotation is not read again.
		if (!registry.containsKey(annotatedClass)) {
			BiMap<String, Class<?>> registryEntry = HashBiMap.create();
			registry.put(annotatedClass, registryEntry);

			for (Mapping m : annotation.value()) {
				if (!annotatedClass.isAssignableFrom(m.value())) {
					throw new IllegalArgumentException("Expected " + m.value() + " to be a subclass of " + classAndAnnotation.first);
				}
				storeMapping(annotatedClass, m.type(), m.value());
			}
		}
		return registry.get(classAndAnnotation.first);
	}
}
