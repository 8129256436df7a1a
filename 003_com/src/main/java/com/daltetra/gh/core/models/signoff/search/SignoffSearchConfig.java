/*
 * Holds the filters for a signoff search: a set of signoff statuses and a flag for archived
 * artifacts.
 */
package com.daltetra.gh.core.models.signoff.search;

import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINotRequired;

import java.util.HashSet;
import java.util.Set;

@UIModel
public class SignoffSearchConfig {

    /**
     * Starts as an empty HashSet and is not required in the UI model, so a caller that sends no
     * statuses still gets a non-null set.
     */
    @UINotRequired
    public Set<Signoff.SignoffStatus> signoffStatuses = new HashSet<>();

    /**
     * Defaults to false when unset.
     */
    public boolean includeArchivedArtifacts;

}
