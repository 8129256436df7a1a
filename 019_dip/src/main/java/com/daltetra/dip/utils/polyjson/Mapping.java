package com.daltetra.dip.utils.polyjson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Map a class (value) to a type discriminator (type)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Mapping {
	public Class<?> value();
	// The string written to and read from the 'type' property; it must be unique among the
	// mappings of one @PolyJSON base class.
	public String type();
	// Other type strings also read as this class; writing always uses type()
	public String[] typeAliases() default {};
}
