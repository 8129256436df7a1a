/*
 * Answers, per Snowflake UDF call, whether a value fails a meaning's validation, building the
 * MeaningDetector reflectively on the first call and reusing it after.
 */
package com.daltetra.dip.shaker.processors.cleansing;

import com.daltetra.dip.data.geo.CountriesGeoDataLoader;
import com.daltetra.dip.shaker.processors.SnowflakeUDF;
import com.daltetra.dip.shaker.types.MeaningDetector;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import java.io.File;

/**
* UDF that checks if a value is invalid for a specific meaning.
* Note that this UDF is stateful and MUST NOT be used to check multiple meanings.
*/
public class IsInvalidMeaningUDF extends SnowflakeUDF {
    private boolean initialized;
    private MeaningDetector meaningDetector;
    /**
     * The meaning is a simple class name in the types package with an accessible no-argument
     * constructor; CountryMeaning also loads the country table from Snowflake's import directory
     * first.
     */
    private void initialize(String meaning) throws Exception {
        String importDirectory = System.getProperty("com.snowflake.import_directory");
        if ("CountryMeaning".equals(meaning)) {
            CountriesGeoDataLoader.load(new File(importDirectory, "countries.csv.gz"));        
        }
        String dataTypeName = "com.daltetra.dip.shaker.types." + meaning;
        meaningDetector =(MeaningDetector) Class.forName(dataTypeName).getDeclaredConstructor().newInstance();
        initialized = true;
    }

    public boolean check(String v, String meaning, boolean considerEmptyAsInvalid) throws Exception {
        synchronized (this) {
            // Only the first call's meaning is used; if initialize throws, initialized stays false
            // and the next call retries.
            if (!initialized) {
                initialize(meaning);
            }
        }
        
        if (considerEmptyAsInvalid && StringUtils.isEmpty(v)) {
            return true;
        }

        // A null value counts as invalid only through the empty check above.
        return v != null && !meaningDetector.validates(v);
    }
}
