package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.io.Serializable;

/**
 * One preprocessing step: reads features of the observation and writes derived ones into it, or
 * marks it in error.
 */
public interface Processor extends Serializable {
    void process(RawObservation data);
}
