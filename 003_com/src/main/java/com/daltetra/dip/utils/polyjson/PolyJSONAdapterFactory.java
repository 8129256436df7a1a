/*
 * Gson type adapter factory that serves polymorphic adapters for classes below an abstract base
 * class annotated with PolyJSON. create walks the superclass chain to find that base, then builds
 * or fetches its PolyClassMetadata and returns a PolyJSONAdapter bound to it. Building the
 * metadata fills it from the annotation's mappings and checks the enum. register adds mappings in
 * code, while getType and getEnumType answer class-to-type questions through two caches placed in
 * front of the metadata. The registry is a plain HashMap reached only through the synchronized
 * initAndLookupRegistry; the caches are ConcurrentHashMaps read without a lock.
 */
package com.daltetra.dip.utils.polyjson;

import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.Pair;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class PolyJSONAdapterFactory implements TypeAdapterFactory {
    /**
     * Holds one metadata object per annotated base class. The key is the annotated class, not the
     * subclass that was asked about.
     */
    private final Map<Class<?>, PolyClassMetadata> registry = Maps.newHashMap();
    /**
     * The two caches store only non-null results, because ConcurrentHashMap rejects null values. A
     * class with no mapping is therefore resolved again on every call.
     */
    private final Map<Class<?>, Enum<?>> cachedMappingClassToEnum = new ConcurrentHashMap<>();
    private final Map<Class<?>, String> cachedMappingClassToType = new ConcurrentHashMap<>();

    /**
     * baseClass must carry the annotation itself. A subclass of the annotated class resolves to
     * the ancestor's metadata, fails the identity check and throws. Mappings added here get no
     * aliases.
     */
    public <T,U extends T> void register(Class<T> baseClass, Class<U> subClass, String type) {
        PolyClassMetadata metadata = getOrCreateMetadataForClass(baseClass);
        if(metadata.getAnnotatedClass() != baseClass) {
            throw new IllegalArgumentException("Expected " + baseClass + " to have PolyJSON() annotation");
        }
        DKUtils.forceInit(subClass);
        metadata.storeMapping(type, new String[0], subClass);
    }

    public String getType(Object object) {
        return getType(object.getClass());
    }

    public Enum<?> getEnumType(Object object) {
        return getEnumType(object.getClass());
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T>  typeToken) {
        Class<?> clazz = typeToken.getRawType();
        Pair<Class<?>, PolyJSON> classAndAnnotation = findAnnotatedClassInHierarchy(clazz);
        // Returning null tells Gson that this factory does not handle the type, so other factories
        // are tried.
        if (classAndAnnotation == null) {
            return null;
        }
        PolyClassMetadata metadata = initAndLookupRegistry(classAndAnnotation.first, classAndAnnotation.second);

        // Make sure that all mappings have been registered at this point
        DKUtils.forceInit(clazz);
        // listSubClasses returns a copy, so this loop is unaffected if the metadata gains mappings
        // while it runs.
        for (Class<?> subClass : metadata.listSubClasses()) {
            DKUtils.forceInit(subClass);
        }

        // The adapter receives the raw class that was requested, which may be the annotated base
        // or one of its subclasses.
        return new PolyJSONAdapter<>(gson, clazz, metadata);
    }

    /**
     * Walks from aClass through getSuperclass() up to Object, so an interface is seen only when
     * aClass itself is one. Returns the single annotated class with its annotation, or null.
     * Example: with abstract A annotated and C extends B extends A, starting at C returns A. If B
     * were also annotated, the walk would throw on reaching A.
     */
    private static Pair<Class<?>, PolyJSON> findAnnotatedClassInHierarchy(Class<?> aClass) {
        Pair<Class<?>, PolyJSON> output = null;
        while (aClass != null) {
            PolyJSON annotation = aClass.getAnnotation(PolyJSON.class);
            if (annotation != null) {
                if (aClass.isInterface()) {
                    throw new IllegalArgumentException("@PolyJSON cannot target interfaces (" + aClass + ")");
                }
                if (output != null) {
                    throw new IllegalArgumentException("Unexpected multiple @PolyJSON annotations in hierarchy (" + aClass + " and " + output.first + ")");
                }
                if (!Modifier.isAbstract(aClass.getModifiers())) {
                    throw new IllegalArgumentException("@PolyJSON can only target abstract classes (" + aClass + ")");
                }
                output = new Pair<>(aClass, annotation);
            }
            aClass = aClass.getSuperclass();
        }
        return output;
    }

    public PolyClassMetadata getPolyJsonMeta(Class<?> clazz) {
        return getOrCreateMetadataForClass(clazz);
    }

    /**
     * Throws when neither the class nor any superclass carries the annotation.
     */
    private PolyClassMetadata getOrCreateMetadataForClass(Class<?> clazz) {
        Pair<Class<?>, PolyJSON> classAndAnnotation = findAnnotatedClassInHierarchy(clazz);
        if (classAndAnnotation == null) {
            throw new IllegalArgumentException("Expected " + clazz + " or a parent to have PolyJSON() annotation");
        }
        // Force initialization of the class before looking up its metadata
        DKUtils.forceInit(clazz);
        return initAndLookupRegistry(classAndAnnotation.first, classAndAnnotation.second);
    }

    /**
     * Builds metadata at most once per annotated class, under the factory lock. It enters the
     * registry only after every mapping and the enum check succeed, so an annotation that fails
     * leaves no partial entry and every later call fails the same way.
     */
    private synchronized PolyClassMetadata initAndLookupRegistry(Class<?> annotatedClass, PolyJSON annotation) {
        PolyClassMetadata registeredMetadata = registry.get(annotatedClass);
        if (registeredMetadata == null){
            String typeProperty = annotation.typeProperty();
            if(StringUtils.isBlank(typeProperty)) {
                throw new IllegalArgumentException("Invalid 'typeProperty' in PolyJSON annotation of " + annotatedClass);
            }
            // Passes this factory so the metadata can hand it back through getFactory.
            registeredMetadata = new PolyClassMetadata(this, annotatedClass, typeProperty, annotation.enumClass());
            for (Mapping mapping : annotation.value()) {
                if (!annotatedClass.isAssignableFrom(mapping.value())) {
                    throw new IllegalArgumentException("Expected " + mapping.value() + " to be a subclass of " + annotatedClass);
                }
                registeredMetadata.storeMapping(mapping.type(), mapping.typeAliases(), mapping.value());
            }
            registeredMetadata.compareTypesAndEnumValues();
            registry.put(annotatedClass, registeredMetadata);
        }
        return registeredMetadata;
    }

    /**
     * Checks the cache first. On a miss it resolves the metadata from the class hierarchy, which
     * throws if no ancestor is annotated, and then asks for the primary type. It also throws when
     * the class has an annotated ancestor but no mapping of its own, as with the abstract base
     * class itself.
     */
    private String getType(Class<?> clazz){
        String output = cachedMappingClassToType.get(clazz);
        if (output == null) {
            PolyClassMetadata metadata = getOrCreateMetadataForClass(clazz);
            output = metadata.getTypeFromClass(clazz);
            if(output != null) {
                cachedMappingClassToType.put(clazz, output);
            }
        }
        if(output == null){
            throw new IllegalArgumentException("No PolyJSON type mapping exists for class " + clazz);
        }

        return output;
    }

    /**
     * Same lookup as getType, but returns the enum constant. It also throws when the annotation
     * configures no enum, because the metadata then returns null.
     */
    private Enum<?> getEnumType(Class<?> clazz){
        Enum<?> output = cachedMappingClassToEnum.get(clazz);
        if (output == null) {
            PolyClassMetadata metadata = getOrCreateMetadataForClass(clazz);
            output = metadata.getEnumFromClass(clazz);
            if (output != null) {
                cachedMappingClassToEnum.put(clazz, output);
            }
        }
        if(output == null){
            throw new IllegalArgumentException("No PolyJSON enum mapping exists for class " + clazz);
        }

        return output;
    }
}
