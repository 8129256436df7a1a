/*
 * Registers Java file-system provider components from plugins, using java-fs-providers as the
 * folder name and .java as the code extension. load parses the component's JSON descriptor and
 * registers a builder for the provider type. After a duplicate check, it also adds a dataset type
 * for the provider. removeElement deregisters only the builder. validate checks the descriptor's
 * params, its meta and the required provider class name.
 */
package com.daltetra.dip.datasets.fs.plugin;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomJavaElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class CustomJavaFSProvidersService extends CustomJavaElementService<CustomJavaFSProviderDesc, LoadedJavaFSProvider> {

    @Override
    public String getFolderName() {
        return "java-fs-providers";
    }

    @Override
    public String getPrefix() {
        return "fs-provider";
    }

    @Override
    protected String getCodeExtension(LoadedJavaFSProvider desc) {
        return ".java";
    }

    @Override
    protected String makeType(String pluginId, String fsProviderId) {
        // Example: plugin id "myplugin" and provider id "remote" give
        // "fsprovider_myplugin_remote", the same scheme the Python service uses.
        return "fsprovider_" + pluginId + "_" + fsProviderId;
    }

    @Override
    public Class<CustomJavaFSProviderDesc> getDescClass() {
        return CustomJavaFSProviderDesc.class;
    }

    @Override
    public Class<LoadedJavaFSProvider> getLoadedDescClass() {
        return LoadedJavaFSProvider.class;
    }

    @Override
    protected void removeElement(LoadedJavaFSProvider fsp) {
        CustomFSProviderBuildersRegistry.deregister(fsp.fsProviderType);
    }

    @Override
    protected LoadedJavaFSProvider load(String fsProviderType, String pluginId, String fsProviderId, File componentConfigFile) throws IOException {
        LoadedJavaFSProvider loaded = new LoadedJavaFSProvider(fsProviderType, pluginId, fsProviderId, JSON.parseFile(componentConfigFile, CustomJavaFSProviderDesc.class));
        // The builder is keyed by the provider type, the same key removeElement later uses to
        // deregister it.
        CustomFSProviderBuildersRegistry.register(new CustomJavaFSProviderBuilder(loaded, this));

        CustomFSProviderDatasetMeta<CustomJavaFSProviderDesc> meta = new CustomFSProviderDatasetMeta<>(loaded);

        DatasetHandlerFactory.checkDuplicateDatasetMeta(pluginId, fsProviderId, fsProviderType, CustomFSProviderDatasetMeta.class);
        DatasetHandlerFactory.registerDatasetType(meta);

        return loaded;
    }

    @Override
    public InfoMessage.InfoMessages validate(String key, String pluginId, final CustomJavaFSProviderDesc fsp) {
        return new PluginComponentDescValidator(key) {
            @Override
            public InfoMessage.InfoMessages validate() {
                // Params are validated only when present, using the "fs-provider" prefix, while
                // meta is always passed on. A blank or missing fsProviderClass adds a fatal
                // message, since getting the provider loads that class by name.
                if (fsp.params != null) {
                    genericValidateParams(fsp.params, CustomJavaFSProvidersService.this.getPrefix());
                }

                genericValidateMeta(fsp.meta);

                if (StringUtils.isBlank(fsp.fsProviderClass)) {
                    withFatal("Java plugin fs providers require a \"fsProviderClass\" field.");
                }
                return messages;
            }
        }.validate();
    }
}
