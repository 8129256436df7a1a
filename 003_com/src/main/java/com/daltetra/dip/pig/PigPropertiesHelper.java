/*
 * Builds a new Properties set that turns on gzip-compressed job output by default, then adds every
 * application parameter whose key starts with "mapred." or "pig.".
 */
package com.daltetra.dip.pig;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.utils.Params;

import java.util.Properties;

public class PigPropertiesHelper {

    public static Properties getProperties() {

        Properties pigProperties = new Properties();
        pigProperties.setProperty("mapred.output.compress", "true");
        pigProperties.setProperty("mapred.output.compression.codec", "org.apache.hadoop.io.compress.GzipCodec");

        Params params = ApplicationConfigurator.getParams();
        // Parameters are copied after the defaults, so one such as mapred.output.compress=false
        // overrides them.
        for (String key : params.getAll().keySet()) {
            if (key.startsWith("mapred.") || key.startsWith("pig.")) {
                pigProperties.setProperty(key, params.getParam(key));
            }
        }

        return pigProperties;
    }
}
