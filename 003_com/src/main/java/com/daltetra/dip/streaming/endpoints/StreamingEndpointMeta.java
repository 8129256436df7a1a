/*
 * Describes one streaming endpoint type: its type name, its parameter class, and the type-specific
 * operations for filling parameters, checking usability, and building writers, pullers and
 * expanded parameters. The registry keys instances by getType and registers paramsClass with the
 * endpoint deserializer under that name, so both must stay fixed for a given subclass.
 */
package com.daltetra.dip.streaming.endpoints;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;

public abstract class StreamingEndpointMeta {
	public abstract String getType();
	
	public abstract Class<? extends StreamingEndpoint.StreamingEndpointParams> paramsClass();
	
	/**
	 * Builds a bare endpoint from a prototype by copying type and id and attaching a fresh params
	 * object; paramsClass must name a class with an accessible no-argument constructor, or
	 * newInstance throws.
	 */
	public StreamingEndpoint create(StreamingEndpointService.StreamingEndpointProto proto) throws InstantiationException, IllegalAccessException {
		StreamingEndpoint se = new StreamingEndpoint();

		se.type = proto.type;
		se.id = proto.id;
		se.setParams(paramsClass().newInstance());
		      
		return se;
	}
	
	public abstract void fillManagedParams(StreamingEndpoint endpoint, DSSConnection connection, String connectionName);
    
	public abstract void fillCopyParams(StreamingEndpoint endpoint);

	public abstract StreamingEndpointSimpleWriter getSimpleWriter(AuthCtx authCtx, StreamingEndpoint endpoint, ColumnFactory cf,
			WarningsContext warnings) throws Exception;

	public abstract StreamingEndpointSimplePuller getSimplePuller(AuthCtx authCtx, StreamingEndpoint endpoint, boolean reallyStop);

	public abstract void checkUsability(AuthCtx authCtx, StreamingEndpoint endpoint) throws DKUSecurityException, IOException;

	public abstract <T extends StreamingEndpoint.StreamingEndpointParams> T getExpandedParams(AuthCtx authCtx, String projectKey,
			StreamingEndpoint endpoint, Class<T> clazz);
	
}
