/*
 * Groups a blueprint with its versions and their extra data; the version list starts empty rather
 * than null.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class BlueprintWithVersions {
    public Blueprint blueprint;
    public List<BlueprintVersionWithOriginVersionIdAndSignoffConfigurations> blueprintVersionsWithOriginVersionId =
        new ArrayList<>();
}
