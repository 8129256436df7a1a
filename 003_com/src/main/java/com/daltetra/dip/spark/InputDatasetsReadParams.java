/*
 * Holds read settings for input datasets: a mode, an auto-mode partition count, and per-reference
 * repartition counts looked up by getReadParams.
 */
package com.daltetra.dip.spark;

import java.util.HashMap;
import java.util.Map;

public class InputDatasetsReadParams {
    public enum ReadParamsMode {AUTO, MANUAL}
    public ReadParamsMode mode = ReadParamsMode.AUTO;
    public int autoModeRepartitionInto = 10;
    
    public static class InputDatasetReadParams {
        public int repartition = 10;
    }
    public Map<String, InputDatasetReadParams> map = new HashMap<String, InputDatasetReadParams>();
    
    public InputDatasetReadParams getReadParams(String ref) {
        InputDatasetReadParams ret = map.get(ref);
        // Unknown references get a new default of 10 that is not stored in the map.
        if (ret == null) {
            ret = new InputDatasetReadParams();
        }
        return ret;
    }
}
