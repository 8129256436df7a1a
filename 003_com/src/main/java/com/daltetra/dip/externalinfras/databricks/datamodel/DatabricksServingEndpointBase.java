/*
 * Holds the fields common to a serving endpoint's summary and its detailed view: id, name, task,
 * creator, timestamps, state and tags. Both DatabricksServingEndpoint and
 * DatabricksServingEndpointDetails extend it.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class DatabricksServingEndpointBase {
    public String id;
    public String name;
    public String task;
    public String creator;

    /**
     * The timestamps are primitive longs, so a missing value reads as 0.
     */
    @SerializedName("creation_timestamp")
    public long creationTimestamp;

    @SerializedName("last_updated_timestamp")
    public long lastUpdatedTimestamp;

    public DatabricksServingEndpointState state;

    /**
     * Starts empty, so an endpoint without tags yields an empty list.
     */
    public @NonNull List<SimpleKeyValue> tags = new ArrayList<>();
}
