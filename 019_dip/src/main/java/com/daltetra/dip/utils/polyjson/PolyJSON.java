package com.daltetra.dip.utils.polyjson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * To be used on a REST-mapped class (not on the subclasses). See PolyJSONAdapterFactory for details
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface PolyJSON {
	// Read once, on the first lookup of any class in the hierarchy; each mapped class must be a
	// concrete subclass.
	public Mapping[] value() default {};

	/** Name of the JSON property that holds the type discriminator */
	public String typeProperty() default "type";

	/** Enum whose values must match the mapped types one to one; NoEnumClass for none */
	public Class<? extends Enum<?>> enumClass() default NoEnumClass.class;

	/** Type used when reading an object that has no type property; empty for none */
	public String defaultType() default "";

	/** Marker for "no enum class" */
	public enum NoEnumClass {}
}
