/*
 * Loads plugin SQL probe descriptors from "sql-probes" folders, whose code files end in ".sql".
 * load parses each JSON descriptor, wraps it in LoadedSQLProbe and registers a CustomSQLProbeType
 * built with this service, so the type exists as soon as loading succeeds. validate checks the
 * descriptor's params, when present, and its meta.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.custom.AbstractElementService;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class CustomSQLProbesService extends AbstractElementService<CustomSQLProbeDesc, LoadedSQLProbe> {

    @Override
    public String getFolderName() {
        return "sql-probes";
    }

    @Override
    public String getPrefix() {
        return "probe";
    }

    @Override
    public Class<CustomSQLProbeDesc> getDescClass() {
        return CustomSQLProbeDesc.class;
    }

    @Override
    public Class<LoadedSQLProbe> getLoadedDescClass() {
        return LoadedSQLProbe.class;
    }

    @Override
    protected void removeElement(LoadedSQLProbe loadedDesc) {

    }

    @Override
    protected String makeType(String pluginId, String elementId) {
        // For example, plugin "p1" with element "dq" gives "sql_plugin_p1_dq", kept apart from
        // Python probe types by its prefix.
        return "sql_plugin" + "_" + pluginId + "_" + elementId;
    }

    @Override
    protected String getCodeExtension(LoadedSQLProbe loadedDesc) {
        return ".sql";
    }

    @Override
    protected LoadedSQLProbe load(String type, String pluginId, String probeName, File jsonPath) throws IOException {
        // The probe name passed in becomes the loaded element's name, and the type becomes the
        // string the probe type is registered under.
        final LoadedSQLProbe desc = new LoadedSQLProbe(probeName, pluginId, type, JSON.parseFile(jsonPath, CustomSQLProbeDesc.class));

        CustomSQLProbeType probeType = new CustomSQLProbeType(desc, this);
        // If the JSON fails to parse, the IOException is thrown before this line, so nothing is
        // registered for that descriptor.
        ProbeType.register(probeType);

        return desc;
    }

    @Override
    public InfoMessage.InfoMessages validate(String id, String pluginId, CustomSQLProbeDesc desc) {
        PluginComponentDescValidator validator = new PluginComponentDescValidator(id) {
            @Override
            public InfoMessage.InfoMessages validate() {
                // Params are optional
                if(desc.params != null) {
                    // Null params are skipped, while meta is validated in every case, and the
                    // collected messages are returned.
                    genericValidateParams(desc.params, CustomSQLProbesService.this.getPrefix());
                }
                genericValidateMeta(desc.meta);
                return messages;
            }
        };
        return validator.validate();
    }
}
