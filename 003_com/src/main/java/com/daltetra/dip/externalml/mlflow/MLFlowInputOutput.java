package com.daltetra.dip.externalml.mlflow;

public class MLFlowInputOutput
{
    /**
     * Both styles start from the same predict raw call returning JSON+split; they differ only in
     * what happens after it.
     */
    public enum MLFlowPredictionOutputStyle {
        RAW,  // Calls MLFlow predict raw to obtain JSON+split, outputs a DSS column containing the JSON
        PARSED,  // Calls MLFlow predict raw to obtain JSON+split, then parses it in Python and splits the results into multiple output columns; converts to Pandas DataFrame, then exports values to DSS (groks Spark)
    }
}
