/*
 * Declares an abstract class with no members, so it is used only through subclasses.
 */
package com.daltetra.dip.recipes;

public abstract class RecipeParams {}
