/*
 * Supplies CustomJavaElementService with the folder name, prefix, type naming and descriptor
 * classes for Java plugin dialects, and keeps CustomSQLDialectsRegistry in step with loaded
 * elements. Loading parses a JSON definition into a CustomJavaDialectDesc and registers the
 * result, and removal deregisters it by type. Validation adds a fatal message when no dialect
 * class is named.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomJavaElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class CustomJavaDialectsService extends CustomJavaElementService<CustomJavaDialectDesc, LoadedJavaDialect>{
    @Override
    public String getFolderName() {
        return "java-dialects";
    }

    @Override
    public String getPrefix() {
        return "dialect";
    }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // For example, plugin "myplugin" with element "mydialect" yields the type
        // "dialect_myplugin_mydialect".
        return "dialect_" + pluginId + "_" + elementId;
    }

    @Override
    public Class<CustomJavaDialectDesc> getDescClass() {
        return CustomJavaDialectDesc.class;
    }

    @Override
    public Class<LoadedJavaDialect> getLoadedDescClass() {
        return LoadedJavaDialect.class;
    }

    @Override
    protected void removeElement(LoadedJavaDialect desc) {
        CustomSQLDialectsRegistry.deregister(desc.getType());
    }

    @Override
    protected LoadedJavaDialect load(String elementType, String pluginId, String elementId, File def) throws IOException {
        // Registration happens only after the JSON parses; if parsing throws an IOException, the
        // registry is left unchanged.
        LoadedJavaDialect loaded = new LoadedJavaDialect(elementType, pluginId, elementId,  JSON.parseFile(def, CustomJavaDialectDesc.class));
        CustomSQLDialectsRegistry.register(loaded);
        return loaded;
    }

    @Override
    protected String getCodeExtension(LoadedJavaDialect desc) {
        return ".java";
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, final CustomJavaDialectDesc desc) {
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {
                genericValidateMeta(desc.meta);
                // A null, empty or whitespace-only dialectClass is fatal; beyond the generic meta
                // check, no other descriptor field is validated.
                if (StringUtils.isBlank(desc.dialectClass)) {
                    withFatal("Java plugin dialect require a \"dialectClass\" field.");
                }

                return messages;
            }
        }.validate();
    }
}
