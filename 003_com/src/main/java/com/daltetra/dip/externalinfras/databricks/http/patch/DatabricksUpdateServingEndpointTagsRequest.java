/*
 * Request body that adds tags as key/value pairs and removes tags by key, under add_tags and
 * delete_tags; the no-argument constructor leaves both lists null.
 */
package com.daltetra.dip.externalinfras.databricks.http.patch;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DatabricksUpdateServingEndpointTagsRequest {

    @SerializedName("add_tags")
    public List<SimpleKeyValue> addTags;
    @SerializedName("delete_tags")
    public List<String> deleteTags;

    public DatabricksUpdateServingEndpointTagsRequest() {
    }

    public DatabricksUpdateServingEndpointTagsRequest(List<SimpleKeyValue> addTags, List<String> deleteTags) {
        this.addTags = addTags;
        this.deleteTags = deleteTags;
    }
}
