/*
 * Describes the "sqs" streaming endpoint type: its params class, and factories for its writer and
 * puller. Managed and copied endpoints get the queue name template "${projectKey}-${seId}", which
 * getExpandedParams resolves on a deep copy of the params using project variables plus the
 * endpoint's own key and id. getSimplePuller always works from those expanded params.
 * checkUsability rejects a user who may not freely use the configured connection.
 */
package com.daltetra.dip.streaming.endpoints.sqs;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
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

public class SQSStreamingEndpointMeta extends StreamingEndpointMeta {
	public final static String TYPE = "sqs";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public Class<? extends StreamingEndpoint.StreamingEndpointParams> paramsClass() {
		return SQSStreamingEndpointParams.class;
	}
	
	@Override
	public StreamingEndpointSimpleWriter getSimpleWriter(AuthCtx authCtx, StreamingEndpoint targetSE, ColumnFactory cf, WarningsContext warningsContext) throws Exception {
		return new ToSQSStreamer(authCtx, targetSE, cf, warningsContext);
	}

	@Override
	public StreamingEndpointSimplePuller getSimplePuller(AuthCtx authCtx, StreamingEndpoint sourceSE, boolean nonConsuming) {
		// The puller gets the expanded copy, so a template queue name is already resolved; for
		// example, project key MYPROJ with endpoint id orders gives MYPROJ-orders.
		return new SQSSimplePuller(authCtx, getExpandedParams(authCtx, sourceSE.projectKey, sourceSE, SQSStreamingEndpointParams.class), nonConsuming);
	}
	
	@Override
	public void fillManagedParams(StreamingEndpoint se, DSSConnection connection, String formatOptionId) {
		SQSStreamingEndpointParams params = se.getParamsAs(SQSStreamingEndpointParams.class);
		params.queueName = "${projectKey}-${seId}";
		// A blank option falls back to "json", and lower-casing makes "JSON" match the cases
		// SQSFormatsFactory accepts.
		params.formatType = StringUtils.defaultIfBlank(formatOptionId, "json").toLowerCase();
		params.connection = connection.name;
	}
	
	@Override
	public void fillCopyParams(StreamingEndpoint se) {
		SQSStreamingEndpointParams params = se.getParamsAs(SQSStreamingEndpointParams.class);
		// Only the queue name is reset, so the copy gets its own queue while keeping the
		// connection and format.
		params.queueName = "${projectKey}-${seId}";
	}
	
	@Override
	public void checkUsability(AuthCtx authCtx, StreamingEndpoint se) throws DKUSecurityException, IOException {
		SQSStreamingEndpointParams params = se.getParamsAs(SQSStreamingEndpointParams.class);
		// A blank connection name, or a connection that is not found, passes; only a found
		// connection that the user cannot freely use is rejected.
		if (!StringUtils.isBlank(params.connection)) {
			DSSConnection connection = ConnectionsDAO.get().getConnectionUnsafeUnexpanded(authCtx, params.connection);
			if (connection != null) {
				if (!connection.isFreelyUsableBy(authCtx)) {
					throw new DKUSecurityException("User is not allowed to access connection " + params.connection);
				}
			}
		}
	}
	
	@Override
	public <T extends StreamingEndpoint.StreamingEndpointParams> T getExpandedParams(AuthCtx authCtx, String projectKey, StreamingEndpoint se, Class<T> clazz) {
		// Expansion works on a deep copy, so the stored endpoint keeps its unexpanded template.
		SQSStreamingEndpointParams params = JSON.deepCopy(se.getParamsAs(SQSStreamingEndpointParams.class));
		VariablesContext vc = SpringUtils.getBean(VariablesService.class).getForProject(projectKey);
		// The projectKey argument chooses the project variables, while ${projectKey} itself is
		// filled from the endpoint's own key.
		vc.add("projectKey", se.projectKey);
		vc.add("seId", se.id);
		params.queueName = vc.expand(params.queueName);
		// clazz.cast throws ClassCastException if the caller asks for a class that SQS params are
		// not an instance of.
		return clazz.cast(params);
	}
	
	@Override
	public StreamingEndpoint create(StreamingEndpointService.StreamingEndpointProto proto) throws InstantiationException, IllegalAccessException {
		StreamingEndpoint se = super.create(proto);
		// super.create builds the params first; the connection from the proto is then copied into
		// them.
		se.getParamsAs(SQSStreamingEndpointParams.class).connection = proto.connection;
		return se;
	}
}
