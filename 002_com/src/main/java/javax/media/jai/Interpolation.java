/*
 * Empty abstract class with no members, so it can only be subclassed and never instantiated.
 */
package javax.media.jai;

public abstract class Interpolation {}
