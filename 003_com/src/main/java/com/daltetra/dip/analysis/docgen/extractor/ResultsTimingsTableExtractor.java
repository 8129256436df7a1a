/*
 * Builds a two-column table of label and duration rows from the model's training info. The first
 * row is preprocessing, the second is training, then one row follows for each completed top-level
 * step in list order. Each millisecond duration is formatted by asSecond as seconds with one
 * decimal. Missing training info, or any negative duration, fails the whole extraction with an
 * IOException.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.ModelTrainInfo.TrainProgress;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static java.util.Arrays.asList;

/**
 * Extractor that generates a table filled with timing information.
 */
public class ResultsTimingsTableExtractor implements ModelExtractor<List<List<String>>> {

    @Override
    public List<List<String>> extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        List<List<String>> features = new ArrayList<>();
        if (model.trainInfo != null) {
            features.add(asList("Preprocessed in", asSecond(model.trainInfo.preprocessingTime)));
            features.add(asList("Trained in", asSecond(model.trainInfo.trainingTime)));

            // Progress and its step list may be absent; the table then holds only the two fixed
            // rows.
            if (model.trainInfo.progress != null && model.trainInfo.progress.top_level_done != null) {
                List<TrainProgress.TopLevelDone> doneElements = model.trainInfo.progress.top_level_done;
                for (TrainProgress.TopLevelDone element : doneElements) {
                    features.add(asList(element.name, asSecond(element.time)));
                }
            }

            return features;
        } else {
            throw new IOException("Training details not found.");
        }
    }

    private String asSecond(Long millis) throws IOException {
        // The parameter is a boxed Long, so a null duration throws NullPointerException here when
        // it is unboxed.
        if (millis < 0) {
            throw new IOException("Negative time found (" + millis + ").");
        }

        // Rounding to whole hundreds of milliseconds first keeps the tenths digit below 10. For
        // example, 2950 becomes 3000 and splits into 3 s and 0 ms, instead of 2 s plus a rounded
        // 9.5 tenths.
        millis = Math.round(millis / 100.0) * 100;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        // The remainder left here is a multiple of 100 between 0 and 900, so dividing by 100
        // yields a single digit.
        millis -= TimeUnit.SECONDS.toMillis(seconds);
        // Seconds plus tenths, rounded to the nearest tenth first, e.g. 2345 ms is shown as
        // "2.3s" and 2950 ms as "3.0s".
        return seconds + "." + Math.round((float) millis / 100) + "s";
    }
}
