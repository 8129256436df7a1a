/*
 * Loads, registers and validates the web apps that plugins ship. Loading a descriptor sets its id
 * to the element type and fills in a missing long description from one of two fallbacks. It then
 * registers a CustomWebAppMeta in WebAppRegistry, so the type can be resolved there as soon as
 * load returns. validate checks a parsed descriptor on its own without registering anything.
 * getPythonLibFolder maps an already loaded type to its plugin's Python library folder.
 */
package com.daltetra.dip.webapps.plugins;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.AbstractElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.WebAppRegistry;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class CustomWebAppsService extends AbstractElementService<CustomWebAppDesc, LoadedCustomWebApp> {
    @Override
    public String getFolderName() {
        return "webapps";
    }

    @Override
    public String getPrefix() {
        return "webapp";
    }

    @Override
    protected String getCodeExtension(LoadedCustomWebApp desc) {
        return "";
    }

    protected static DKULogger logger = DKULogger.getLogger("dku.plugins.webapps");

    @Override
    public Class<CustomWebAppDesc> getDescClass() {
        return CustomWebAppDesc.class;
    }

    @Override
    public Class<LoadedCustomWebApp> getLoadedDescClass() {
        return LoadedCustomWebApp.class;
    }

    @Override
    protected void removeElement(LoadedCustomWebApp desc) {}

    @Override
    protected String makeType(String pluginId, String elementId) {
        // For plugin "p" and element "e" this gives "webapp_p_e".
        return "webapp_"+pluginId+"_"+elementId;
    }

    @Override
    protected LoadedCustomWebApp load(String elementType, String pluginId, String elementId, File file) throws IOException {
        CustomWebAppDesc desc = JSON.parseFile(file, CustomWebAppDesc.class);
        // Overwrites any id from the JSON, so the descriptor id always equals the element type
        // given to load.
        desc.id = elementType;
        LoadedCustomWebApp loaded = new LoadedCustomWebApp(elementType, pluginId, elementId, desc);

        // The long description falls back in order: the descriptor's own value, then a
        // long-description.md file beside the descriptor file, then the short meta description.
        if(StringUtils.isBlank(loaded.desc.longDescription)) {
            File ldFile = new File(file.getParent(), "long-description.md");
            if(ldFile.isFile()) {
                loaded.desc.longDescription = DKUFileUtils.readFileToStringUTF8(ldFile);
            }
        }

        if(StringUtils.isBlank(loaded.desc.longDescription)) {
            loaded.desc.longDescription = loaded.desc.meta.description;
        }

        // This check runs after the description lookups but before registration, so a descriptor
        // with a blank baseType throws and is never registered.
        if (StringUtils.isBlank(desc.baseType)) {
            throw new IllegalArgumentException("baseType is required for plugin webapps");
        }

        // Registration happens as a side effect of loading, not of validation.
        WebAppMeta stepMeta = new CustomWebAppMeta(loaded);
        WebAppRegistry.register(stepMeta);

        return loaded;
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, final CustomWebAppDesc desc) {
        // The anonymous validator adds fatal and warning messages to its inherited messages and
        // returns them. A fatal baseType error does not stop the later checks, so the params, meta
        // and role problems are reported in the same result.
        return new PluginComponentDescValidator(componentId) {

            @Override
            public InfoMessage.InfoMessages validate() {
                if (!CustomWebAppMeta.supportedBaseTypes.contains(desc.baseType)) {
                    withFatal("Plugin webapp require a \"baseType\" field set to STANDARD, BOKEH, DASH, SHINY or STREAMLIT.");
                }
                if(desc.params!=null) {
                    genericValidateParams(desc.params, CustomWebAppsService.this.getPrefix());
                }
                genericValidateMeta(desc.meta);
                if (desc.roles != null) {
                    for (CustomWebAppDesc.WebAppRole r : desc.roles) {
                        if (r.type == null) {
                            withWarning("Unknown webapp role");
                        }
                    }
                }
                return messages;
            }

        }.validate();
    }

    public String getPythonLibFolder(String elementType) {
        // Lookups are keyed by element type, and an unknown type raises a coded not-installed
        // error rather than returning null.
        if (!loadedDescs.containsKey(elementType)) {
            throw new CodedRuntimeException(IPluginsRegistryService.PluginCodes.ERR_PLUGIN_COMPONENT_NOT_INSTALLED, "Element " + elementType + " not found.");
        }
        LoadedCustomWebApp loadedDesc = loadedDescs.get(elementType);
        // The folder depends only on the owning plugin's id, not on the individual web app.
        File libDir = pluginsService.getPluginPythonlibFolder(loadedDesc.getOwnerPluginId());
        return libDir.getAbsolutePath();
    }

}
