/*
 * Describes the Kafka endpoint type to the streaming layer: it gives the params class, creates the
 * writer and the puller, fills default params for managed and copied endpoints, and checks access
 * to the connection. Before a puller is built, its params are copied, decrypted and
 * variable-expanded, so the topic and consumer property values it receives have their variables
 * resolved.
 */
package com.daltetra.dip.streaming.endpoints.kafka;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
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

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class KafkaStreamingEndpointMeta extends StreamingEndpointMeta {
    public static final String TYPE = "kafka";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public Class<? extends StreamingEndpoint.StreamingEndpointParams> paramsClass() {
        return KafkaStreamingEndpointParams.class;
    }

    @Override
    public StreamingEndpointSimpleWriter getSimpleWriter(AuthCtx authCtx, StreamingEndpoint targetSE, ColumnFactory cf,
            WarningsContext warningsContext) throws Exception {
        return new ToKafkaStreamer(authCtx, targetSE, cf, warningsContext);
    }

    @Override
    public StreamingEndpointSimplePuller getSimplePuller(AuthCtx authCtx, StreamingEndpoint sourceSE,
            boolean nonConsuming) {
        // The puller gets expanded params, so a template topic such as the managed default is
        // already resolved when it connects.
        return new KafkaSimplePuller(authCtx, getExpandedParams(authCtx, sourceSE.projectKey, sourceSE, KafkaStreamingEndpointParams.class));
    }

    @Override
    public void fillManagedParams(StreamingEndpoint se, DSSConnection connection, String formatOptionId) {
        KafkaStreamingEndpointParams params = se.getParamsAs(KafkaStreamingEndpointParams.class);
        // A blank format option falls back to json, and the result is lower-cased, so "AVRO"
        // becomes "avro".
        params.formatType = StringUtils.defaultIfBlank(formatOptionId, "json").toLowerCase();
        // The topic is stored as a template and resolved later in getExpandedParams, e.g. project
        // SALES and endpoint orders give "SALES-orders".
        params.topic = "${projectKey}-${seId}";
        params.connection = connection.name;
    }

    @Override
    public void fillCopyParams(StreamingEndpoint se) {
        KafkaStreamingEndpointParams params = se.getParamsAs(KafkaStreamingEndpointParams.class);
        // A copy gets the template back, so its topic resolves with the copy's own id instead of
        // the source endpoint's.
        params.topic = "${projectKey}-${seId}";
    }

    @Override
    public void checkUsability(AuthCtx authCtx, StreamingEndpoint se) throws DKUSecurityException, IOException {
        KafkaStreamingEndpointParams params = se.getParamsAs(KafkaStreamingEndpointParams.class);
        // No check is made when no connection is set or when the named connection is not found;
        // only an existing connection that the user may not freely use is refused.
        if (!StringUtils.isBlank(params.connection)) {
            DSSConnection connection = ConnectionsDAO.get().getConnectionUnsafeUnexpanded(authCtx, params.connection);
            if (connection != null && !connection.isFreelyUsableBy(authCtx)) {
                throw new DKUSecurityException("User is not allowed to access connection " + params.connection);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends StreamingEndpoint.StreamingEndpointParams> T getExpandedParams(AuthCtx authCtx, String projectKey, StreamingEndpoint se, Class<T> clazz) {
        // Working on a deep copy keeps the expansion and decryption below out of the stored
        // endpoint params.
        KafkaStreamingEndpointParams params = JSON.deepCopy(se.getParamsAs(KafkaStreamingEndpointParams.class));
        VariablesContext vc = SpringUtils.getBean(VariablesService.class).getForProject(projectKey);
        // The project's variables are extended with projectKey and seId, which the topic template
        // refers to.
        vc.add("projectKey", se.projectKey);
        vc.add("seId", se.id);
        params.topic = vc.expand(params.topic);
        params.decryptProperties(authCtx);
        // Only property values are expanded; keys are used exactly as written.
        for (SimpleKeyValue prop : params.consumerParams.properties) {
            prop.value = vc.expand(prop.value);
        }
        return (T) clazz.cast(params);
    }

    @Override
    public StreamingEndpoint create(StreamingEndpointService.StreamingEndpointProto proto) throws InstantiationException, IllegalAccessException {
        StreamingEndpoint se = super.create(proto);
        // The connection chosen when the endpoint is created is stored in its params.
        se.getParamsAs(KafkaStreamingEndpointParams.class).connection = proto.connection;
        return se;
    }
}
