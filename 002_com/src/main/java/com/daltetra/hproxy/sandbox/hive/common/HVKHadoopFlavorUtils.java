/*
 * Reads Hadoop flavor details once, at class load, from a JSON environment variable and reports
 * whether Hive 3 is in use.
 */
package com.daltetra.hproxy.sandbox.hive.common;

import com.google.gson.Gson;

public class HVKHadoopFlavorUtils {
    private static class HadoopFlavorDetails {
        public boolean hive3;
    }

    private static HadoopFlavorDetails data;
    static {
        // Flavor details are passed as JSON through the environment
        String dataStr = System.getenv("DKU_HADOOP_FLAVOR2");
        // Without the variable, hive3 keeps its default of false.
        if (dataStr == null) data = new HadoopFlavorDetails();
        else data = new Gson().fromJson(dataStr, HadoopFlavorDetails.class);
    }

    public static boolean isHive3() {
        return data.hive3;
    }
}
