/*
 * Abstract base for layouts, registering SequentialLayout under its TYPE string in the PolyJSON
 * mapping; each subclass decides how it walks a visitor.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.containers;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;

@PolyJSON(@Mapping(value = SequentialLayout.class, type = SequentialLayout.TYPE))
public abstract class Layout {
    public abstract void accept(IBlueprintVersionVisitor visitor);
}
