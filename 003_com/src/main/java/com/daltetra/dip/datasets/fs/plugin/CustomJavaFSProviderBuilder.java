/*
 * Builds filesystem providers for one loaded Java provider. Each build hands the loaded entry, the
 * dataset's config, the path, the shared service, the auth context and the project key to a new
 * CustomJavaFSProvider.
 */
package com.daltetra.dip.datasets.fs.plugin;

import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.FSTestProvider;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.security.AuthCtx;

public class CustomJavaFSProviderBuilder implements CustomFSProviderBuilder<LoadedJavaFSProvider> {

    private final LoadedJavaFSProvider loaded;
    private final CustomJavaFSProvidersService customJavaFSProvidersService;

    CustomJavaFSProviderBuilder(LoadedJavaFSProvider loaded, CustomJavaFSProvidersService customJavaFSProvidersService) {
        this.loaded = loaded;
        this.customJavaFSProvidersService = customJavaFSProvidersService;
    }

    @Override
    public String getType() {
        return loaded.fsProviderType;
    }

    @Override
    public FSProvider build(AuthCtx authCtx, String projectKey, AbstractFSDatasetHandler.AbstractFSConfig params, String path) {
        // The cast assumes custom provider dataset params; any other config type throws
        // ClassCastException.
        CustomFSProviderDatasetParams datasetParams = (CustomFSProviderDatasetParams) params;
        return new CustomJavaFSProvider(loaded, datasetParams.config, path, customJavaFSProvidersService, authCtx, projectKey);

    }

    @Override
    public FSTestProvider buildTester(AbstractFSDatasetHandler.AbstractFSConfig params) {
        return null;
    }

    @Override
    public LoadedJavaFSProvider getLoaded() {
        return loaded;
    }
}
