/*
 * Common contract for scoring pipelines. getPredictionResults turns one raw observation into a Try
 * of result Y. The computed-column methods list and fill extra output columns, and a null
 * whitelist is allowed.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.dss.shadelib.javax.annotation.Nullable;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.tuple.Pair;
import com.daltetra.scoring.Try;
import com.daltetra.scoring.util.RawObservation;

import java.util.List;
import java.util.Optional;

/**
 * @param <PT> prediction type
 * @param <Y> result type
 */
public interface Pipeline<PT, Y extends Result<PT>> {

    PreprocessingPipeline getPreprocessing();

    void init();

    boolean hasOverrides();

    Try<Y> getPredictionResults(RawObservation raw);

    List<Pair<String, Class<Object>>> getComputedColumnsTypes(@Nullable List<String> columnsWhitelist);

    List<Pair<String, Optional<Object>>> getComputedColumnsValues(RawObservation rawObservation, Y result, @Nullable List<String> columnsWhitelist);
}
