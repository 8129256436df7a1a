package com.daltetra.lambda.endpoints;

import com.daltetra.lambda.ServiceGenContext;
import com.daltetra.lambda.model.serverconfig.EndpointServerSideConfig;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;

/**
 * The config is fixed at construction. The context and the server-side endpoint config stay null
 * until init runs.
 */
public abstract class LambdaEndpointHandler<C extends LambdaEndpointConfig> {
	protected final C config;
	protected EndpointServerSideConfig serverEndpointConfig;
	
	protected ServiceGenContext context;
	
	public LambdaEndpointHandler(C config) {
		this.config = config;
	}
	
	public void init(ServiceGenContext context) throws Exception {
		this.context = context;
		this.serverEndpointConfig = context.getServerEndpointConfig(config.id); 
	}
	
	public abstract void destroy();
}
