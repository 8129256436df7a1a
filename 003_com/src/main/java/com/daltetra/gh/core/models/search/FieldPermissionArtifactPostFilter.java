package com.daltetra.gh.core.models.search;

import com.daltetra.j2ts.annotations.UIModel;

/**
 * One entry of a fields-permissions post filter, listed under the id of the field it applies to.
 */
@UIModel
public class FieldPermissionArtifactPostFilter {
}
