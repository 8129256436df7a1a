/*
 * Rejects a blueprint whose ID fails the identifier syntax check, or whose name, icon or color is
 * blank, throwing ValidationException for the first rule that fails, in that order.
 */
package com.daltetra.gh.core.services.validation.validators;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.visitors.IBlueprintVisitor;

import org.apache.commons.lang3.StringUtils;

public class BlueprintValidator implements IBlueprintVisitor {
    @Override
    public void visit(Blueprint blueprint) {
        // Only the ID's format is checked here; nothing looks up whether the ID is already in use.
        if (!IdentifiersUtils.isValidBlueprintId(blueprint.id)) {
            throw new ValidationException("Invalid blueprint ID: " + blueprint.id);
        }
        if (StringUtils.isBlank(blueprint.name)) {
            throw new ValidationException("Blueprint name is required");
        }
        if (StringUtils.isBlank(blueprint.icon)) {
            throw new ValidationException("Blueprint icon is required");
        }
        if (StringUtils.isBlank(blueprint.color)) {
            throw new ValidationException("Blueprint color is required");
        }
    }
}
