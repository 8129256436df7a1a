package com.daltetra.dip;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Two-step exchange: gatherRequirements names the needed files, then setRequiredFiles supplies
 * local copies keyed by path.
 */
public interface ProcessorWithResourceFiles {

    /**
     * @return file_path -> usable File containing data
     */
    public Map<String, File> gatherRequirements() throws IOException;

    /**
     * Pass the corresponding set of resources (local files containing them). You do not have to keep
     * all files though since the map is available with gatherRequirements().
     */
    public void setRequiredFiles(Map<String, File> files);
}
