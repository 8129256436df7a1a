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
}
