package com.daltetra.scoring.util;

import com.daltetra.scoring.builders.Build;

import java.io.IOException;
import java.net.URL;

/**
 * Version of the product that trained an exported model.
 */
public class ModelVersioning {

    private ModelVersioning() {
    }

    /**
     * The trainedWithDSSVersion of the pipeline meta under resources; null when the meta does not
     * say or can't be read.
     */
    public static String getSourceDssVersion(URL resources) {
        try {
            return Build.pipelineMeta(resources).trainedWithDSSVersion;
        } catch (IOException e) {
            return null;
        }
    }
}
