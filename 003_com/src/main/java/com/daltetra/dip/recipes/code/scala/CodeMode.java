package com.daltetra.dip.recipes.code.scala;

/**
 * How the code of a Spark Scala recipe is written: free-form code, or a function that maps the
 * input datasets to the outputs.
 */
public enum CodeMode {
    FREE_FORM, FUNCTION
}
