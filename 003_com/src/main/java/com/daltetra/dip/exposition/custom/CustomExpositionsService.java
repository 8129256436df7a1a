/*
 * Spring service that plugs plugin-defined Java expositions into the generic custom Java element
 * machinery. It supplies the folder name, prefix, code extension and type naming. load parses the
 * descriptor JSON, wraps it in a CustomExpositionMeta that points back to this service and
 * registers that meta. removeElement deregisters by the same expositionType that the meta reports
 * as its type.
 */
package com.daltetra.dip.exposition.custom;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.CustomJavaElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.exposition.ExpositionDesc;
import com.daltetra.dip.exposition.ExpositionMeta;
import com.daltetra.dip.exposition.ExpositionRegistry;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class CustomExpositionsService extends CustomJavaElementService<ExpositionDesc, LoadedExposition> {

    @Override
    public String getFolderName() {
        return "java-expositions";
    }

    @Override
    public String getPrefix() {
        return "exposition";
    }

    @Override
    protected String getCodeExtension(LoadedExposition desc) {
        return ".java";
    }

    @Override
    protected void removeElement(LoadedExposition desc) {
        // The registry key is expositionType, the same value CustomExpositionMeta.getType returns,
        // so it removes exactly what load registered.
        ExpositionRegistry.deregister(desc.expositionType);
    }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // For plugin "acme" and element "web" this gives "jexposition_acme_web".
        return "jexposition_" + pluginId + "_" + elementId;
    }

    @Override
    protected LoadedExposition load(String elementType, String pluginId, String elementId, File file) throws IOException {
        LoadedExposition loaded = new LoadedExposition(
                elementType,
                pluginId,
                elementId,
                JSON.parseFile(file, ExpositionDesc.class)
        );
        ExpositionMeta meta = new CustomExpositionMeta(loaded, this);
        // Registration happens during load, before the caller receives the LoadedExposition.
        ExpositionRegistry.register(meta);
        return loaded;
    }

    @Override
    public Class<ExpositionDesc> getDescClass() {
        return ExpositionDesc.class;
    }

    @Override
    public Class<LoadedExposition> getLoadedDescClass() {
        return LoadedExposition.class;
    }

    @Override
    public InfoMessage.InfoMessages validate(String componentId, String pluginId, final ExpositionDesc desc) {
        // Anonymous validator whose messages field collects the results of the generic checks and
        // the check below.
        return new PluginComponentDescValidator(componentId) {
            @Override
            public InfoMessage.InfoMessages validate() {

                genericValidateMeta(desc.meta);

                // Required because CustomExpositionMeta loads the exposition's code by this class
                // name.
                if (StringUtils.isBlank(desc.metaClass)) {
                    withFatal("Java plugin exposition require a \"metaClass\" field.");
                }

                return messages;
            }
        }.validate();
    }
}
