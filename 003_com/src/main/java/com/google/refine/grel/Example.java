package com.google.refine.grel;

import java.util.Arrays;
import java.util.List;

/**
 * One documented call of a function: its arguments and the value it returns.
 */
public class Example {

    public final List<String> args;
    public String result;

    private Example(List<String> args) {
        this.args = args;
    }

    public static Example with(String... args) {
        return new Example(Arrays.asList(args));
    }

    public Example returns(String result) {
        this.result = result;
        return this;
    }
}
