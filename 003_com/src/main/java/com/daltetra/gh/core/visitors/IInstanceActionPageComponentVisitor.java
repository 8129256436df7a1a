/*
 * Visit callback for one instance action page component, empty unless overridden.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.custom_pages.InstanceActionPageComponent;

public interface IInstanceActionPageComponentVisitor {
    default void visit(InstanceActionPageComponent instanceActionPageComponent) {}
}
