package com.daltetra.scoring.pipelines;

public interface Pipeline {

    PreprocessingPipeline getPreprocessing();

    /**
     * Implementations call checkInitialized before scoring, so init must run first.
     */
    void init();
}
