/*
 * Gathers Python binary resources for YARN the same way its parent does, except that the temporary
 * zip files are placed among the job files under "shaker-mr".
 */
package com.daltetra.dip.shaker.resources;

import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;

import java.io.File;
import java.io.IOException;

public class MapReduceYarnPythonBinResourcesGatherer extends YarnPythonBinResourcesGatherer {
    public MapReduceYarnPythonBinResourcesGatherer(CodeEnvResolutionService codeEnvResolutionService) {
        super(codeEnvResolutionService);
    }

    @Override
    File getTmpFile(String zipName) throws IOException {
        return FlowJobUtils.getJobFile("shaker-mr", zipName);
    }
}
