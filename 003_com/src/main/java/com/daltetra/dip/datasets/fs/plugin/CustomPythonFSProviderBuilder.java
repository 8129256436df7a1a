/*
 * Adapts one loaded Python filesystem provider plugin to the builder contract. Each build call
 * wraps the shared loaded definition and service in a new CustomPythonFSProvider for the given
 * auth context, project and path, and the reported type comes from that definition.
 */
package com.daltetra.dip.datasets.fs.plugin;

import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.FSTestProvider;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.security.AuthCtx;

public class CustomPythonFSProviderBuilder implements CustomFSProviderBuilder<LoadedPythonFSProvider>, IPluginifiedMeta {

    private final LoadedPythonFSProvider loaded;
    private final CustomPythonFSProvidersService customPythonFSProvidersService;

	CustomPythonFSProviderBuilder(LoadedPythonFSProvider loaded, CustomPythonFSProvidersService customPythonFSProvidersService) {
		this.loaded = loaded;
        this.customPythonFSProvidersService = customPythonFSProvidersService;
	}

	@Override
	public String getType() {
		return loaded.fsProviderType;
	}

	@Override
	public FSProvider build(AuthCtx authCtx, String projectKey, AbstractFSDatasetHandler.AbstractFSConfig params, String path) {
        // The cast assumes callers pass CustomFSProviderDatasetParams; any other config subtype
        // throws ClassCastException before a provider is made.
        CustomFSProviderDatasetParams datasetParams = (CustomFSProviderDatasetParams) params;
		return new CustomPythonFSProvider(authCtx, projectKey, loaded, datasetParams.config, path, customPythonFSProvidersService);
	}
	
	@Override
	public FSTestProvider buildTester(AbstractFSDatasetHandler.AbstractFSConfig params) {
		// No tester is supplied, so callers get null.
		return null;
	}

    @Override
    public LoadedPythonFSProvider getLoaded() {
        return loaded;
    }

    /**
     * One loaded object serves as both typed plugin and generic description.
     */
    @Override
    public IElementLoadedDesc getLoadedDesc() {
        return loaded;
    }
}
