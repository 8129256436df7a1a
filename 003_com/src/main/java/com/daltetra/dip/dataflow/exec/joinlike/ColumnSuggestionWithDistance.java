/*
 * Attaches a numeric distance and an optional match description of generic type M to a column
 * suggestion; the constructor stores all three values as passed, without checks.
 */
package com.daltetra.dip.dataflow.exec.joinlike;

import java.util.Optional;

public class ColumnSuggestionWithDistance<M>{

    public ColumnSuggestionWithDistance(double distance, ColumnSuggestion suggestion, Optional<M> suggestedMatchDesc){
        this.distance = distance;
        this.suggestion = suggestion;
        this.suggestedMatchDesc = suggestedMatchDesc;

    }

    public double distance;
    public ColumnSuggestion suggestion;
    public Optional<M> suggestedMatchDesc;



}
