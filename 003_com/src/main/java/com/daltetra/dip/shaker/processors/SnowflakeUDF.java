package com.daltetra.dip.shaker.processors;

/**
 * Base of the handler classes that Snowflake calls for the Java UDFs created from prepare steps
 * (the handler is the class name and method given in the function definition).
 */
public abstract class SnowflakeUDF {
}
