/*
 * Declares an empty public class with no fields or methods of its own.
 */
package com.daltetra.dip.recipes;

public class RecipeHandler {}
