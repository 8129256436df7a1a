/*
 * Storage for sign-off configurations keyed by blueprint version id, using the same type for
 * writes and reads and adding no further operations.
 */
package com.daltetra.gh.core.storage.signoff;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.signoff.BlueprintVersionSignoffConfigurations;
import com.daltetra.gh.core.storage.IItemBasedDAO;

public interface IBlueprintVersionSignoffConfigurationsDAO extends IItemBasedDAO<BlueprintVersionId, BlueprintVersionSignoffConfigurations, BlueprintVersionSignoffConfigurations> {
}
