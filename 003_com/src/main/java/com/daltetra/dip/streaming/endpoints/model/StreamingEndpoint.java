/*
 * Models a streaming endpoint as a taggable project object made of an identity (project key and
 * id), a type string, a schema and a parameter object that carries a connection. The tagging layer
 * reads the identity through the overridden getters. It reports the type as the subtype and the id
 * as the display name, and list entries wrap an endpoint and report the same taggable type.
 * Parameters are stored as the abstract params type, and callers narrow them with getParamsAs.
 */
package com.daltetra.dip.streaming.endpoints.model;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;

public class StreamingEndpoint extends TaggableObjectsService.TaggableObject {

    public static class StreamingEndpointListItem extends TaggableObjectsService.TaggableListItem {

        public StreamingEndpointListItem(StreamingEndpoint model) {
            super(model);
        }

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.STREAMING_ENDPOINT;
        }
    }

    public String type;

    public String getType() {
        return type;
    }

    /**
     * Starts as an empty Schema, so a newly built endpoint can be read without a null check on its
     * schema.
     */
    public Schema schema = new Schema();

    @JSON.FileTransient
    public String projectKey;
    @JSON.FileTransient
    public String id;

    StreamingEndpointParams params;

    public StreamingEndpoint() {
    }

    public StreamingEndpoint(String projectKey, String id) {
        this.projectKey = projectKey;
        this.id = id;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.STREAMING_ENDPOINT;
    }

    @Override
    public String getSubtype() {
        return type;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return id;
    }

    @Override
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    abstract public static class StreamingEndpointParams {
        abstract public String getConnection();

        abstract public void setConnection(String connection);
    }

    public StreamingEndpointParams getParams() {
        return this.params;
    }

    /**
     * Narrows params to the requested subclass through Class.cast. This throws ClassCastException
     * when the stored params are another type and returns null when none are set.
     */
    public <T extends StreamingEndpointParams> T getParamsAs(Class<T> clazz) {
        return clazz.cast(this.params);
    }

    public <T extends StreamingEndpointParams> void setParams(T params) {
        this.params = params;
    }
}
