package com.daltetra.dip.variables;

/**
 * Read from general settings; blank or absent code makes the update runner do nothing.
 */
public class VariablesUpdateConfig {
    public String globalVariablesCode; // Python code defining the variables update function
}
