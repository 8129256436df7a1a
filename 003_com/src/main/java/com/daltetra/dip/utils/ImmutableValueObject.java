package com.daltetra.dip.utils;

/**
 * Base of the value classes whose fields are not changed once built: equal when all their fields
 * are equal.
 */
public abstract class ImmutableValueObject extends ValueObject {
}
