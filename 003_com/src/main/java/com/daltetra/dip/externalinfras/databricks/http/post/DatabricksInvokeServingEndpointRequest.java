/*
 * Request body for invoking a serving endpoint, offering dataframe_split, dataframe_records,
 * instances and inputs as alternative input shapes. The constructor fills only the split form and
 * leaves the other three null.
 */
package com.daltetra.dip.externalinfras.databricks.http.post;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DatabricksInvokeServingEndpointRequest {

    @SerializedName("dataframe_split")
    public DataframeSplit dataframeSplit;
    @SerializedName("dataframe_records")
    public JsonArray dataframeRecords;
    public JsonArray instances;
    public JsonObject inputs;

    public static class DataframeSplit {

        // Example JSON serialization:

        //{
        //    "index": [5],
        //    "columns": ["foo", "bar", "extra"],
        //    "data": [["9", "11", ""]]
        //        }
        public List<Integer> index;
        public List<String> columns;
        public List<List<Object>> data;

        /**
         * Each row in data lines up with columns by position and with index by row, as in the
         * example where row 5 holds foo=9, bar=11 and an empty extra.
         */
        public DataframeSplit(List<Integer> index, List<String> columns, List<List<Object>> data) {
            this.index = index;
            this.columns = columns;
            this.data = data;
        }
    }

    public DatabricksInvokeServingEndpointRequest(DataframeSplit dataframeSplit) {
        this.dataframeSplit = dataframeSplit;
    }

}
