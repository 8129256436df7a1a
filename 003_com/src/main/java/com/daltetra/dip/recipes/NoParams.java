/*
 * Recipe params type that declares no fields of its own beyond RecipeParams.
 */
package com.daltetra.dip.recipes;

public class NoParams extends RecipeParams {
}
