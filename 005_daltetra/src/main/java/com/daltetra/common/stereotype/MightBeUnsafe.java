package com.daltetra.common.stereotype;

/**
 * Marks a type whose instances may be shared objects read without a copy (the "Unsafe" getters):
 * holders must not modify them.
 */
public interface MightBeUnsafe {
}
