package com.daltetra.dip.datasets.fs.plugin;

import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.FSTestProvider;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.security.AuthCtx;

/**
 * One builder per plugin filesystem provider type. It is registered in
 * CustomFSProviderBuildersRegistry under getType(), so the type must be unique. Registering a
 * second builder with the same type replaces the first. The handler calls build on every provider
 * access, so each call must return a provider for the given path.
 */
public interface CustomFSProviderBuilder<LoadedDesc extends LoadedFSProvider<? extends CustomFSProviderDesc>> {
	/**
	 * The unique type associated by that factory.
	 */
	public String getType();

	/**
	 * The factory is in charge of building a FSProvider that can operate on the current dataset
	 * configuration from its parameters
	 *
	 * @param authCtx            The authentication context running the requests
	 * @param projectKey            The project key in which the provider runs
	 * @param params             The parameters of the current dataset (to be casted in the appropriate type CustomFSProviderDatasetParams subclass for FSProvider plugins)
	 * @param rootOrNameOrVisitor The root path being accessed
	 * @return A FSProvider for type desc.fsProviderType
	 */
	public FSProvider build(AuthCtx authCtx, String projectKey, AbstractFSDatasetHandler.AbstractFSConfig params, String rootOrNameOrVisitor);

	/**
	 * The factory is in charge of building a FSTestProvider that can operate on the current dataset
	 * configuration from its parameters
	 *
	 * @param params The parameters of the current dataset (to be casted in the appropriate type CustomFSProviderDatasetParams subclass for FSProvider plugins)
	 * @return A FSTestProvider for type desc.fsProviderType
	 */
	public FSTestProvider buildTester(AbstractFSDatasetHandler.AbstractFSConfig params);

	/**
	 * Obtain the underlying loaded FS provider
	 */
	public LoadedDesc getLoaded();
}
