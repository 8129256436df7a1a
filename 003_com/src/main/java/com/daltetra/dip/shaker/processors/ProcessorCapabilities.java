/*
 * Flags that a processor meta reports through ProcessorCapabilitiesSummary, either as held or as
 * lacking with a stated reason.
 */
package com.daltetra.dip.shaker.processors;

public enum ProcessorCapabilities {
    SQL_TRANSLATABLE, NO_STREAM_IMPL,
    NATIVE_SPARK_IMPL, NO_SPARK_IMPL,
    KNOWN_INPUTS, KNOWN_OUTPUTS,
    STATIC_COLUMNS_CREATOR, TYPE_FIXED_COLUMNS_CREATOR,
    TYPE_FILTERING_ONLY
}
