/*
 * Describes the "kdbplustick" streaming endpoint type for the framework: its type name, its params
 * class and how its params are prepared. The type can only be read: getSimpleWriter throws an
 * Error and fillManagedParams throws UnsupportedOperationException. create gives each new endpoint
 * an empty schema. getExpandedParams copies the stored params and expands project variables in the
 * table name only, with the endpoint's project key and id added to the variables.
 */
package com.daltetra.dip.streaming.endpoints.kdbplustick;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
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

public class KDBPlusTickStreamingEndpointMeta extends StreamingEndpointMeta {

    public static final String TYPE = "kdbplustick";
    
    @Override
    public String getType() {
        return TYPE;
    }
    
    @Override
    public Class<? extends StreamingEndpoint.StreamingEndpointParams> paramsClass() {
        return KDBPlusTickStreamingEndpointParams.class;
    }

    @Override
    public StreamingEndpointSimpleWriter getSimpleWriter(AuthCtx authCtx, StreamingEndpoint targetSE, ColumnFactory cf, WarningsContext warningsCtx) {
        // This is an Error, so callers that catch only Exception will not catch it.
        throw new Error("KDB+Tick endpoint does not support write");
    }

    @Override
    public StreamingEndpointSimplePuller getSimplePuller(AuthCtx authCtx, StreamingEndpoint sourceSE, boolean nonConsuming) {
        return null;
    }

    @Override
    public StreamingEndpoint create(StreamingEndpointService.StreamingEndpointProto proto) throws InstantiationException, IllegalAccessException {
        StreamingEndpoint se = super.create(proto);
        // Starts empty; the puller names its columns from the tables it receives.
        se.schema = new Schema();
        return se;
    }

    @Override
    public void fillManagedParams(StreamingEndpoint se, DSSConnection connection, String formatOptionId) {
        throw new UnsupportedOperationException("Cannot write to KDB+Tick endpoints");
    }

    @Override
    public void fillCopyParams(StreamingEndpoint se) {

    }

    @Override
    public void checkUsability(AuthCtx authCtx, StreamingEndpoint se) throws DKUSecurityException {
    }

    @Override
    public <T extends StreamingEndpoint.StreamingEndpointParams> T getExpandedParams(AuthCtx ctx, String projectKey, StreamingEndpoint se, Class<T> clazz) {
        // Deep copy so that expanding variables does not change the endpoint's stored params.
        KDBPlusTickStreamingEndpointParams params = JSON.deepCopy(se.getParamsAs(KDBPlusTickStreamingEndpointParams.class));
        
        VariablesContext vc = SpringUtils.getBean(VariablesService.class).getForProject(projectKey);
        // Adds projectKey and seId to the project's variables, so the table name may refer to
        // them.
        vc.add("projectKey", se.projectKey);
        vc.add("seId", se.id);
    
        // Only tableName is expanded; the connection, symbols and other params are left as stored.
        params.tableName = vc.expand(params.tableName);
        // Throws ClassCastException if clazz cannot hold a KDBPlusTickStreamingEndpointParams.
        return clazz.cast(params);
    }
}
