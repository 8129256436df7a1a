/*
 * Abstract base for configuration objects that are serialized polymorphically. The PolyJSON
 * mappings bind each subclass to a type string, and getId returns the type that JSON.getType
 * reports for the instance.
 */
package com.daltetra.gh.core.models.configuration;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

@PolyJSON({
    @Mapping(value = DefaultBlueprintPermissionsGovernConfiguration.class, type = "default-blueprint-permissions"),
    @Mapping(value = DefaultAutoGovernanceConfiguration.class, type = DefaultAutoGovernanceConfiguration.TYPE),
    @Mapping(value = CustomPageOrderGovernConfiguration.class, type = CustomPageOrderGovernConfiguration.TYPE),
    @Mapping(value = DkuInternalSettingsGovernConfiguration.class, type = DkuInternalSettingsGovernConfiguration.TYPE)
})
public abstract class GovernConfiguration {

    // The id is the mapped type rather than a stored field, so changing a mapping's type string
    // changes every id of that subclass.
    public String getId() {
        return JSON.getType(this);
    }
}
