/*
 * Describes one exposition type to the rest of the program. It gives the type name and params
 * class, and the UI parameter description for a usage context. It also tells which exposable kinds
 * and container setups the type supports, how to build a handler, the longest allowed start wait
 * and how to expand variables in its parameters.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.variables.VariablesContext;

public interface ExpositionMeta {
	String getType();

	Class<? extends ExpositionParams> getParamsClass();

	ExpositionDesc getDesc(ExpositionUsageContext usageContext);

	boolean handles(Exposables.ExposableKind kind);

	boolean handles(ContainerExecRuntimeConfig.Container containerType);

	boolean handles(ContainerExecRuntimeConfig containerConfig);

	ExpositionHandler buildHandler(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, Exposition exposition, ExposedEndpointConsumer endpointConsumer);

	long getMaxStartWait(AuthCtx authCtx);

	void expandParametersInPlace(VariablesContext vc, Exposition exposition);

	public enum ExpositionUsageContext {
		API_DEPLOYER_INFRA,
		API_DEPLOYER_DEPLOYMENT,
		WEBAPP
	}
}
