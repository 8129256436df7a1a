/*
 * Holds the plugin id, object type and element id of a plugin item that cannot be used, either
 * given directly or parsed from an underscore-joined type string. The parsing constructor starts
 * every field at an unknown-* placeholder, overwrites only the parts it can recover, and logs a
 * warning otherwise.
 */
package com.daltetra.dip.custom;

import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.List;

/**
 * basic structure containing info on a plugin item that is not available
 */
public class UnavailablePluginItemInfo {
    public String objectType;
    public String pluginId;
    public String elementId;

    public UnavailablePluginItemInfo(String pluginId, String objectType, String elementId) {
        this.pluginId = pluginId;
        this.objectType = objectType;
        this.elementId = elementId;
    }

    // parses a type like ObjectType_pluginId_elementId
    // other types might not be specified, we can recover them from a passed-in objectType
    public UnavailablePluginItemInfo(final String type, String objectTypeParam) {
        this.pluginId = "unknown-plugin-id";
        this.elementId = "unknown-element-id";
        this.objectType = "unknown-object-type";
        String[] splitType = null;
        if (type != null) {
            // Splitting these preinstalled sample types with a limit of 3 keeps underscores inside
            // the element id. For example, "Sample_default-samples_flight_data" gives pluginId
            // "default-samples" and elementId "flight_data".
            if (PREINSTALLED_SAMPLE_TYPES.contains(type)) {
                splitType = type.split("_", 3);
            } else {
                splitType = type.split("_");
            }
        }
        if (splitType == null) {
            logger.warnV("Could not parse type %s of object type %s", type, objectTypeParam);
            // keep components as unknown-*
        } else {
            // The last two parts are the plugin id and the element id. For example,
            // "A_B_myplugin_myelem" gives pluginId "myplugin" and elementId "myelem".
            if (splitType.length > 2) {
                this.pluginId = splitType[splitType.length - 2];
                this.elementId = splitType[splitType.length - 1];
                if (null == objectTypeParam) {
                    // With no objectType passed in, the remaining leading parts are joined back,
                    // so the example above gives objectType "A_B".
                    this.objectType = Joiner.on("_").join(Arrays.copyOfRange(splitType, 0, splitType.length - 2));
                } else {
                    this.objectType = objectTypeParam;
                }
            } else if (
                // Sample, CustomPython, CustomJava are also on the form Kind_element_id
                splitType.length == 2 &&
                    ("CustomPython".equals(objectTypeParam) || "CustomJava".equals(objectTypeParam) || "Sample".equals(objectTypeParam))) {
                // Here the pluginId keeps its "unknown-plugin-id" placeholder.
                this.elementId = splitType[1];
                this.objectType = objectTypeParam;
            } else {
                logger.warnV("Could not parse type %s of object type %s", type, objectTypeParam);
                // keep components as unknown-*
            }
        }
    }

    /**
     * Takes objectType first, then type, which is the reverse of the constructor's argument order.
     */
    public static UnavailablePluginItemInfo fromObjectTypeAndType(String objectType, String type) {
        return new UnavailablePluginItemInfo(type, objectType);
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.plugin.unavailableinfo");

    private static final List<String> PREINSTALLED_SAMPLE_TYPES = List.of(
        "Sample_default-samples_flight_data",
        "Sample_default-samples_real_estate_sales",
        "Sample_default-samples_retail_store_inventory"
    );
}
