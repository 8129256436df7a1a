/*
 * Bundles a blueprint version with the id of the version it came from and its signoff
 * configurations, either of which may be null.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.gh.core.models.signoff.SignoffConfigurationHolder;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.List;

@UIModel
public class BlueprintVersionWithOriginVersionIdAndSignoffConfigurations {
    public BlueprintVersion blueprintVersion;
    @UINullable
    public String originVersionId;
    @UINullable
    public List<SignoffConfigurationHolder> signoffConfigurationHolders;
}
