/*
 * Models one version of a blueprint: its field definitions, workflow steps, actions, pre- and
 * post-logical hooks, UI definition and optional icon overrides, plus the creation and
 * last-modification revisions set through HasInfoRevisions. The static build methods assemble
 * instances: the short one sets id, name and icon settings, and the long one layers the remaining
 * parts on top of it. accept walks every child part before visiting the version itself, so a
 * visitor sees the parts ahead of their container. Equality and hash cover every field, revisions
 * included.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.gh.core.models.blueprints.ui.UIDefinition;
import com.daltetra.gh.core.models.commons.HasInfoRevisions;
import com.daltetra.gh.core.models.commons.InfoRevision;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.visitors.IBlueprintVersionVisitor;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINotRequired;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

@UIModel
public class BlueprintVersion implements LoggableAPIResource, HasInfoRevisions {

    public BlueprintVersionId id;

    public @Nullable String name;

    /**
     * Keyed by field id; during accept each key is handed to its definition together with the
     * visitor.
     */
    public Map<String, FieldDefinition> fieldDefinitions = new HashMap<>();

    public WorkflowDefinition workflowDefinition = new WorkflowDefinition();

    /**
     * Both hook lists start empty rather than null, so accept can iterate them without checks; the
     * long build copies caller lists into new ArrayLists.
     */
    public List<LogicalHook> logicalHookList = new ArrayList<>();
    public List<LogicalHook> postLogicalHookList = new ArrayList<>();

    public Map<String, Action> actions = new HashMap<>();

    public @Nullable String hierarchicalParentFieldId;
    public UIDefinition uiDefinition = new UIDefinition();

    public @Nullable String instructions;
    /**
     * INHERIT is the default and is also what a null IconSettings resets to, with icon and both
     * colours then null.
     */
    @UINotRequired
    public IconMode iconMode = IconMode.INHERIT;
    public @Nullable String icon;
    public @Nullable String color;
    public @Nullable String backgroundColor;

    public @Nullable InfoRevision creationRevision;
    public @Nullable InfoRevision lastModificationRevision;

    @Override
    public void setCreationRevision(@Nullable InfoRevision infoRevision) {
        this.creationRevision = infoRevision;
    }

    @Override
    public void setLastModificationRevision(@Nullable InfoRevision infoRevision) {
        this.lastModificationRevision = infoRevision;
    }

    /**
     * Traversal order is id, each field definition with its key, the workflow (its steps, then
     * itself), actions, pre hooks, post hooks, UI definition, and finally this version. Field and
     * action order follows HashMap iteration, which is unspecified. A null id or null part throws
     * NullPointerException here.
     */
    public void accept(IBlueprintVersionVisitor blueprintVersionVisitor) {
        id.accept(blueprintVersionVisitor);
        fieldDefinitions.forEach((fieldId, fieldDefinition) -> {
            fieldDefinition.accept(blueprintVersionVisitor, fieldId);
        });
        workflowDefinition.accept(blueprintVersionVisitor);
        actions.values().forEach(action -> {
            action.accept(blueprintVersionVisitor);;
        });
        logicalHookList.forEach(hook -> {
            hook.accept(blueprintVersionVisitor);
        });
        postLogicalHookList.forEach(postHook -> postHook.accept(blueprintVersionVisitor));
        uiDefinition.accept(blueprintVersionVisitor);

        blueprintVersionVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BlueprintVersion that = (BlueprintVersion) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(fieldDefinitions, that.fieldDefinitions) && Objects.equals(workflowDefinition, that.workflowDefinition) && Objects.equals(logicalHookList, that.logicalHookList) && Objects.equals(postLogicalHookList, that.postLogicalHookList) && Objects.equals(actions, that.actions) && Objects.equals(hierarchicalParentFieldId, that.hierarchicalParentFieldId) && Objects.equals(uiDefinition, that.uiDefinition) && Objects.equals(instructions, that.instructions) && Objects.equals(iconMode, that.iconMode) && Objects.equals(icon, that.icon) && Objects.equals(color, that.color) && Objects.equals(backgroundColor, that.backgroundColor) && Objects.equals(creationRevision, that.creationRevision) && Objects.equals(lastModificationRevision, that.lastModificationRevision);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, fieldDefinitions, workflowDefinition, logicalHookList, postLogicalHookList, actions, hierarchicalParentFieldId, uiDefinition, instructions, iconMode, icon, color, backgroundColor, creationRevision, lastModificationRevision);
    }

    /**
     * Immutable bundle of the four icon fields, applied together by updateIconSettings so that
     * mode, icon and colours always change as one set through it.
     */
    @UIModel
    public static class IconSettings {
        public final IconMode iconMode;
        public final String icon;
        public final String color;
        public final String backgroundColor;

        public IconSettings(IconMode iconMode, String icon, String color, String backgroundColor) {
            this.iconMode = iconMode;
            this.icon = icon;
            this.color = color;
            this.backgroundColor = backgroundColor;
        }
    }

    @Override
    public Map<String, Object> getLoggableIdentifiers() {
        // singletonMap returns an immutable one-entry map, so callers cannot add identifiers to
        // it.
        return Collections.singletonMap("id", id);
    }

    public enum IconMode {
        ICON,
        IMAGE,
        INHERIT
    }

    /**
     * A non-null settings object is copied field by field, including any nulls it holds; null
     * clears all four fields and falls back to INHERIT. For example, passing null to a version
     * with mode IMAGE and a colour set leaves mode INHERIT and the colour null.
     */
    public void updateIconSettings(@Nullable IconSettings iconSettings) {
        if (iconSettings != null) {
            this.iconMode = iconSettings.iconMode;
            this.icon = iconSettings.icon;
            this.color = iconSettings.color;
            this.backgroundColor = iconSettings.backgroundColor;
        } else {
            this.iconMode = IconMode.INHERIT;
            this.icon = null;
            this.color = null;
            this.backgroundColor = null;
        }
    }

    /**
     * Field, action and hook collections stay empty, and workflow and UI definitions stay fresh,
     * from the field initialisers; only id, name and icon settings are set.
     */
    public static BlueprintVersion build(BlueprintVersionId blueprintVersionId, String name, @Nullable IconSettings iconSettings) {
        BlueprintVersion blueprintVersion = new BlueprintVersion();
        blueprintVersion.id = blueprintVersionId;
        blueprintVersion.name = name;
        blueprintVersion.updateIconSettings(iconSettings);
        return blueprintVersion;
    }

    /**
     * For the collection arguments, null keeps the empty default from the short build. Hooks and
     * actions are copied into new collections, but fieldDefinitions is stored as the caller's own
     * map, so later changes to that map show in the version. workflowDefinition and uiDefinition
     * are assigned as given, with no fallback for null.
     */
    public static BlueprintVersion build(BlueprintVersionId id, @Nullable String name, @Nullable Map<String, FieldDefinition> fieldDefinitions, WorkflowDefinition workflowDefinition, @Nullable List<LogicalHook> logicalHookList, @Nullable List<LogicalHook> postLogicalHookList, @Nullable Map<String, Action> actions, @Nullable String hierarchicalParentFieldId, UIDefinition uiDefinition, @Nullable String instructions, @Nullable IconSettings iconSettings) {
        BlueprintVersion blueprintVersion = build(id, name, iconSettings);

        if (fieldDefinitions != null) {
            blueprintVersion.fieldDefinitions = fieldDefinitions;
        }

        blueprintVersion.workflowDefinition = workflowDefinition;

        if(logicalHookList != null) {
            blueprintVersion.logicalHookList = new ArrayList<>(logicalHookList);
        }

        if(postLogicalHookList != null) {
            blueprintVersion.postLogicalHookList = new ArrayList<>(postLogicalHookList);
        }

        if(actions != null) {
            blueprintVersion.actions = new HashMap<>(actions);
        }

        blueprintVersion.hierarchicalParentFieldId = hierarchicalParentFieldId;

        blueprintVersion.uiDefinition = uiDefinition;

        blueprintVersion.instructions = instructions;
        return blueprintVersion;
    }
}
