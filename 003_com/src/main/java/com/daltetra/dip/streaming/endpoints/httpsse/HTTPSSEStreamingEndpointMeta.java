/*
 * Defines the "httpsse" streaming endpoint type. It can only be read from, and it has a fixed
 * two-column string schema that matches the rows HTTPSSESimplePuller emits. Reading goes through
 * getSimplePuller, which first expands project variables in the URL. The write-related hooks throw
 * instead of doing anything.
 */
package com.daltetra.dip.streaming.endpoints.httpsse;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointMeta;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointService;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePuller;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimpleWriter;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;

public class HTTPSSEStreamingEndpointMeta extends StreamingEndpointMeta {

    public static final String TYPE = "httpsse";
    
    @Override
    public String getType() {
        return TYPE;
    }
    
    @Override
    public Class<? extends StreamingEndpoint.StreamingEndpointParams> paramsClass() {
        return HTTPSSEStreamingEndpointParams.class;
    }
    
    @Override
    public StreamingEndpointSimpleWriter getSimpleWriter(AuthCtx authCtx, StreamingEndpoint targetSE, ColumnFactory cf,
            WarningsContext warningsContext) {
        // Throws an Error, not an Exception, so handlers that only catch Exception will not
        // intercept it.
        throw new Error("HTTP-SSE does not support write");  
    }
    
    @Override
    public StreamingEndpointSimplePuller getSimplePuller(AuthCtx authCtx, StreamingEndpoint sourceSE, boolean nonConsuming) {
        // The puller receives params whose URL already has variables expanded, so it connects to
        // the final address.
        return new HTTPSSESimplePuller(
                getExpandedParams(authCtx, sourceSE.projectKey, sourceSE, HTTPSSEStreamingEndpointParams.class));  
    }
    
    @Override
    public StreamingEndpoint create(StreamingEndpointService.StreamingEndpointProto proto) throws InstantiationException, IllegalAccessException {
        final StreamingEndpoint se =  super.create(proto);
        se.schema = new Schema();
        // These column names and types must stay in line with the "type" and "data" columns that
        // HTTPSSESimplePuller.next writes into each row.
        se.schema.addColumn("type", Type.STRING);
        se.schema.addColumn("data", Type.STRING);
        return se;
    }
    
    @Override
    public void fillManagedParams(StreamingEndpoint se, DSSConnection connection, String formatOptionId) {
        throw new UnsupportedOperationException("Cannot write to HTTP SSE endpoints");
    }
    
    @Override
    public void fillCopyParams(StreamingEndpoint se) {
    }

    @Override
    public void checkUsability(AuthCtx authCtx, StreamingEndpoint se) throws DKUSecurityException {
    }
    
    @Override
    public <T extends StreamingEndpoint.StreamingEndpointParams> T getExpandedParams(AuthCtx authCtx, String projectKey, StreamingEndpoint se, Class<T> clazz) {
        HTTPSSEStreamingEndpointParams params = JSON.deepCopy(se.getParamsAs(HTTPSSEStreamingEndpointParams.class));
        // Variables are looked up for the projectKey argument. The projectKey and seId values
        // added below come from the endpoint itself.
        VariablesContext vc = SpringUtils.getBean(VariablesService.class).getForProject(projectKey);
        vc.add("projectKey", se.projectKey);
        vc.add("seId", se.id);
        // Only the URL is expanded; the headers are passed on exactly as stored.
        params.url = vc.expand(params.url);
        // clazz.cast throws ClassCastException unless clazz is HTTPSSEStreamingEndpointParams or
        // one of its supertypes.
        return clazz.cast(params);
    }
}
