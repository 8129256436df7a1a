package com.daltetra.dip.shaker.processors.typespecific;

import java.util.Arrays;

/**
 * The Snowflake function of the visitor id generator: the same id as the row-by-row processor for
 * the same input values.
 */
public class VisitorIdGeneratorUDF {

    public static String process(String[] input) {
        return new VisitorIdGeneratorAlgorithm().generateId(Arrays.asList(input));
    }
}
