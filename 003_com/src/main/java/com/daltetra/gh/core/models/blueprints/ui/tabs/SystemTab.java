/*
 * Computes once, at class load, the Tab type names whose mapped class is SystemTab or a subclass
 * of it.
 */
package com.daltetra.gh.core.models.blueprints.ui.tabs;

import com.daltetra.dip.utils.polyjson.PolyJSONUtils;

import java.util.Set;

public abstract class SystemTab extends Tab {
    public static final Set<String> TYPES = PolyJSONUtils.getTypes(Tab.class, mapping -> SystemTab.class.isAssignableFrom(mapping.value()));
}
