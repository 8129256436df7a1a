/*
 * Registers Python file-system provider components from plugins, using python-fs-providers as the
 * folder name and .py as the code extension. load parses the JSON descriptor and registers a
 * CustomPythonFSProviderBuilder for the provider type. After a duplicate check, it also registers
 * a dataset type. removeElement deregisters only the builder. Validation covers params and meta;
 * unlike the Java service, it has no required class field.
 */
package com.daltetra.dip.datasets.fs.plugin;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomPythonElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class CustomPythonFSProvidersService extends CustomPythonElementService<CustomPythonFSProviderDesc, LoadedPythonFSProvider> {

    @Override
    public String getFolderName() {
        return "python-fs-providers";
    }

    @Override
    public String getPrefix() {
        return "fs-provider";
    }

    @Override
    protected String getCodeExtension(LoadedPythonFSProvider desc) {
        return ".py";
    }

    @Override
    protected String makeType(String pluginId, String fsProviderId) {
        // Same naming as the Java service: plugin "myplugin" with provider "remote" yields
        // "fsprovider_myplugin_remote".
        return "fsprovider_" + pluginId + "_" + fsProviderId;
    }

    @Override
    public Class<CustomPythonFSProviderDesc> getDescClass() {
        return CustomPythonFSProviderDesc.class;
    }

    @Override
    public Class<LoadedPythonFSProvider> getLoadedDescClass() {
        return LoadedPythonFSProvider.class;
    }

    @Override
    protected void removeElement(LoadedPythonFSProvider fsp) {
        CustomFSProviderBuildersRegistry.deregister(fsp.fsProviderType);
    }

    @Override
    protected LoadedPythonFSProvider load(String fsProviderType, String pluginId, String fsProviderId, File componentConfigFile) throws IOException {
        logger.debug("Loading FS provider " + fsProviderType + " from plugin " + pluginId);
        LoadedPythonFSProvider loaded = new LoadedPythonFSProvider(fsProviderType, pluginId, fsProviderId, JSON.parseFile(componentConfigFile, CustomPythonFSProviderDesc.class));
        // Registered under the provider type, which is the key removeElement passes to deregister.
        CustomFSProviderBuildersRegistry.register(new CustomPythonFSProviderBuilder(loaded, this));

        CustomFSProviderDatasetMeta<CustomPythonFSProviderDesc> meta = new CustomFSProviderDatasetMeta<>(loaded);

        DatasetHandlerFactory.checkDuplicateDatasetMeta(pluginId, fsProviderId, fsProviderType, CustomFSProviderDatasetMeta.class);
        DatasetHandlerFactory.registerDatasetType(meta);

        return loaded;
    }

    @Override
    public InfoMessage.InfoMessages validate(String key, String pluginId, final CustomPythonFSProviderDesc fsp) {
        return new PluginComponentDescValidator(key) {
            @Override
            public InfoMessage.InfoMessages validate() {
                // Params are checked only when non-null, and meta is passed on even when null.
                // There is no fsProviderClass check here, so a descriptor passes with just these
                // two validations.
                if (fsp.params != null) {
                    genericValidateParams(fsp.params, CustomPythonFSProvidersService.this.getPrefix());
                }

                genericValidateMeta(fsp.meta);

                return messages;
            }
        }.validate();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.fs.plugins.service");


}
