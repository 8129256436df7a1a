/*
 * Declares an empty type with no fields or methods.
 */
package com.daltetra.hproxy.model.pig;

public class ValidationQuery {
}
