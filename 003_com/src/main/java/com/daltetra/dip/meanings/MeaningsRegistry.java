/*
 * Declares a class with no fields, methods or constructors.
 */
package com.daltetra.dip.meanings;

public class MeaningsRegistry {
}
