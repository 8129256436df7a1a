/*
 * Records and reads back, per model folder, a version_info.json saying which product version,
 * configuration version and backend trained the model. It also stores a backend compatibility
 * number taken from the constants below. dumpTrainVersionInfo writes the file at training time.
 * getSourceDssVersion later reads only the configuration version, as an integer, and treats a
 * missing or unreadable file as 0.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

public class ModelVersioning {
    /**
     * CURRENT values are what gets stamped into newly written files; each backend also has a MIN
     * value beside it, and for every backend here the two are equal.
     */
    public static final int CURRENT_PYMEM_COMPATIBILITY_VERSION = 18;
    public static final int MIN_PYMEM_COMPATIBILITY_VERSION = 18;
    public static final int CURRENT_MLLIB_COMPATIBILITY_VERSION = 1;
    public static final int MIN_MLLIB_COMPATIBILITY_VERSION = 1;
    public static final int CURRENT_H2O_COMPATIBILITY_VERSION = 1;
    public static final int MIN_H2O_COMPATIBILITY_VERSION = 1;
    public static final int CURRENT_VERTICA_COMPATIBILITY_VERSION = 1;
    public static final int MIN_VERTICA_COMPATIBILITY_VERSION = 1;

    public static class ModelTrainVersionInfo {
        public String trainedWithDSSVersion;
        public String trainedWithDSSConfVersion;
        public MLTask.BackendType trainedWithDSSBackend;
        public int backendCompatibilityVersion;
    }

    /**
     * Returns 0 in three cases: there is no version_info.json, the file has no
     * trainedWithDSSConfVersion, or parsing the JSON or the number fails (for example "12a").
     * Otherwise it returns the parsed integer, so "12" gives 12.
     */
    public static int getSourceDssVersion(File modelFolder) {
        File versionFile = new File(modelFolder, "version_info.json");
        if (!versionFile.exists()) {
            return 0;
        }
        try {
            ModelTrainVersionInfo mtvi = JSON.parseFile(versionFile, ModelTrainVersionInfo.class);
            if (mtvi.trainedWithDSSConfVersion == null) {
                return 0;
            }
            return Integer.parseInt(mtvi.trainedWithDSSConfVersion);
        } catch (Exception e) {
            logger.warn("Failed to read version_info.json: " + e.getMessage());
            return 0;
        }
    }

    public static void dumpTrainVersionInfo(MLTask.BackendType backendType, File modelFolder) throws IOException {
        ModelTrainVersionInfo mtvi = new ModelTrainVersionInfo();
        DKUApp.DSSVersion dssVersion = ApplicationConfigurator.getDSSVersion();
        mtvi.trainedWithDSSVersion = dssVersion.product_version;
        mtvi.trainedWithDSSConfVersion = dssVersion.conf_version;
        mtvi.trainedWithDSSBackend = backendType;

        // PY_MEMORY and KERAS share the Python in-memory number; any backend type without a case
        // here leaves backendCompatibilityVersion at the int default of 0.
        switch (backendType) {
            case PY_MEMORY:
            case KERAS:
                mtvi.backendCompatibilityVersion = CURRENT_PYMEM_COMPATIBILITY_VERSION;
                break;
            case MLLIB:
                mtvi.backendCompatibilityVersion = CURRENT_MLLIB_COMPATIBILITY_VERSION;
                break;
            case H2O:
                mtvi.backendCompatibilityVersion = CURRENT_H2O_COMPATIBILITY_VERSION;
                break;
            default:
                break;
        };

        logger.info("Dumping version info " + JSON.log(mtvi) + " in " + modelFolder);
        JSON.prettyToFile(mtvi, new File(modelFolder, "version_info.json"));
    }

    private static DKULogger logger = DKULogger.getLogger("dku.ml.versioning");
}
