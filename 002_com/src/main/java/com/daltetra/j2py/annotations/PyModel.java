/*
 * Marker annotation without elements, allowed only on type declarations.
 */
package com.daltetra.j2py.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface PyModel 
{
}
