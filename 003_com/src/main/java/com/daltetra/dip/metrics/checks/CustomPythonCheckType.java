/*
 * Wraps a loaded custom Python check as a check type. The constructor copies the loaded check's
 * type string, and each getMeta call builds new metadata from that type and the description's
 * label.
 */
package com.daltetra.dip.metrics.checks;

import com.daltetra.dip.custom.IElementLoadedDesc;
import com.daltetra.dip.custom.IPluginifiedMeta;

public class CustomPythonCheckType extends CheckType implements IPluginifiedMeta {

    public static final String TYPE = "custom_python";
    private final LoadedPythonCheck loaded;
    private final CustomPythonChecksService customPythonChecksService;

    public CustomPythonCheckType(LoadedPythonCheck loadedDesc, CustomPythonChecksService customPythonChecksService) {
        this.loaded = loadedDesc;
        this.customPythonChecksService = customPythonChecksService;
        // The inherited type field is set here because getMeta later uses it as the metadata name.
        this.type = loadedDesc.checkType;
    }

    public LoadedPythonCheck getDesc() {
        return loaded;
    }

    public CustomPythonChecksService getCustomPythonChecksService() {
        return customPythonChecksService;
    }

    @Override
    public CheckMetadata getMeta() {
        // When there is no component metadata, the label stays unset and only the name is filled.
        if (this.loaded.desc.meta != null) {
            return new CheckMetadata().withLabel(this.loaded.desc.meta.label).withName(type);
        } else {
            return new CheckMetadata().withName(type);
        }
    }

    @Override
    public IElementLoadedDesc getLoadedDesc() {
        return loaded;
    }
}
