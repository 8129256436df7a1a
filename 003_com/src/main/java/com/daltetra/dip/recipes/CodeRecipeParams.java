package com.daltetra.dip.recipes;

/** A base class for all recipes that have real code (pyrecipe,sql,...) */
public abstract class CodeRecipeParams extends RecipeParams {
    /**
     * Defaults to false; it must be set to true to skip pre-run validation.
     */
    public boolean skipPrerunValidate;
}
