/*
 * Builds the FreeMarker data model for one artifact in notification templates, hiding content the
 * receiving user may not read. The artifact id is always exposed. Name, blueprint, version, field
 * values and parent are added only when the inherited visibility check passes. Field values are
 * resolved lazily through an inner hash model that filters by the user's read permissions and
 * converts raw values by field type. An optional breadcrumb of other artifacts is set separately,
 * and each entry builds its own model recursively.
 */
package com.daltetra.gh.core.models.notifications.common;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.fields.definitions.FieldDefinition;
import com.daltetra.gh.core.models.notifications.NotificationContextUtils;
import com.daltetra.gh.core.models.notifications.PermissionProtectedTemplateContext;
import com.daltetra.gh.core.models.roles.permissions.EffectivePermissionsItem;
import com.daltetra.gh.core.models.roles.permissions.FieldPermissionsItem;

import freemarker.template.SimpleHash;
import freemarker.template.SimpleNumber;
import freemarker.template.SimpleScalar;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class ArtifactTemplateContext extends PermissionProtectedTemplateContext {
    /**
     * Stays null until setBreadcrumb runs; null means no "breadcrumb" key is added to the model.
     */
    @Nullable List<ArtifactTemplateContext> breadcrumbContexts;

    public ArtifactTemplateContext(EnrichedArtifact enrichedArtifact) {
        super(enrichedArtifact);
    }

    @Override
    public List<ArtifactTemplateContext> getChildren() {
        // Returns an empty list rather than null when no breadcrumb has been set.
        return breadcrumbContexts != null ? breadcrumbContexts : Collections.emptyList();
    }

    public void setBreadcrumb(List<EnrichedArtifact> breadcrumb) {
        // Each breadcrumb artifact gets its own context, so it is filtered by its own visibility
        // and field permissions when built.
        this.breadcrumbContexts = breadcrumb.stream()
                .map(ArtifactTemplateContext::new)
                .collect(Collectors.toList());
    }

    @Override
    public SimpleHash buildTemplateModel() {
        SimpleHash data = new SimpleHash(WRAPPER_BUILDER.build());

        data.put("id", enrichedArtifact.artifact.id);
        // Computed once and shared by the fields lookup and the parent lookup below.
        EffectivePermissionsItem permissionsForUser = getPermissionsForUser(userLogin);

        if (userCanSeeContext()) {
            data.put("name", enrichedArtifact.artifact.name);
            // Example: a blank name with id "b1" gives "Unnamed (b1)".
            data.put("blueprintName", StringUtils.defaultIfBlank(enrichedArtifact.blueprint.name, "Unnamed") + " (" + enrichedArtifact.blueprint.id + ")");
            // The system default version shows as "Daltetra Standard"; other versions show their
            // name, or "Unnamed" when blank.
            String blueprintVersionStr = StringUtils.equals("bv.system.default", enrichedArtifact.blueprintVersion.id.versionId) ?
                    "Daltetra Standard" : StringUtils.defaultIfBlank(enrichedArtifact.blueprintVersion.name, "Unnamed");
            data.put("blueprintVersionName", blueprintVersionStr);
            FieldsTemplateHashModel fieldsLookup = new FieldsTemplateHashModel(permissionsForUser);
            data.put("fields", fieldsLookup);

            String parentFieldId = enrichedArtifact.blueprintVersion.hierarchicalParentFieldId;
            if (StringUtils.isNotBlank(parentFieldId)) {
                // The parent is read through the same fields lookup, so it obeys the same
                // permission and type rules and may come back null.
                data.put("parent", fieldsLookup.get(parentFieldId));
            }
        }
        if (breadcrumbContexts != null) {
            data.put("breadcrumb", breadcrumbContexts.stream()
                    .map(ArtifactTemplateContext::buildTemplateModel)
                    .collect(Collectors.toList()));
        }
        return data;
    }

    private class FieldsTemplateHashModel implements TemplateHashModel {

        private final EffectivePermissionsItem permissionsForUser;

        protected FieldsTemplateHashModel(EffectivePermissionsItem permissionsForUser) {
            this.permissionsForUser = permissionsForUser;
        }

        @Override
        public TemplateModel get(String s) {
            // Returns null, which the template sees as a missing value, when the field is not
            // defined in the blueprint version, has no entry on the artifact, or is not readable
            // by the user.
            if (!enrichedArtifact.blueprintVersion.fieldDefinitions.containsKey(s) || !enrichedArtifact.artifact.fields.containsKey(s)
                    || !permissionsForUser.fieldPermissionsItems.get(s).hasReadPermission()) {
                return null;
            }
            Object value = enrichedArtifact.artifact.fields.get(s);
            if (value == null) {
                return null;
            }

            FieldDefinition fieldDefinition = enrichedArtifact.blueprintVersion.fieldDefinitions.get(s);
            // A field with a list config must hold a List; anything else yields null. Each element
            // is converted by the same type rules, so a NUMBER list [1, 2] becomes a sequence of
            // two numbers.
            if (fieldDefinition.listConfig != null) {
                if (!(value instanceof List)) return null;
                return new SimpleSequence(
                        ((List<?>) value).stream().map(e -> handleValue(e, fieldDefinition)).collect(Collectors.toList()),
                        WRAPPER_BUILDER.build()
                );
            }

            return handleValue(value, fieldDefinition);
        }

        /**
         * The casts assume the stored value matches the field type: a String for reference,
         * category, text and date, a Boolean, or a Number.
         */
        private TemplateModel handleValue(Object value, FieldDefinition fieldDefinition) {
            switch (fieldDefinition.fieldType) {
                case REFERENCE:
                case CATEGORY:
                case TEXT:
                    return new SimpleScalar((String) value);
                case BOOLEAN:
                    // Returns the shared FreeMarker boolean constants instead of wrapping the
                    // value.
                    return (Boolean) value ? TemplateBooleanModel.TRUE : TemplateBooleanModel.FALSE;
                case NUMBER:
                    return new SimpleNumber((Number) value);
                case DATE:
                    // Dates are stored as strings and parsed into a template date model by the
                    // shared notification utility.
                    return NotificationContextUtils.parseDate((String) value);
                default:
                    // Unsupported types are logged and returned as null, so the template treats
                    // the field as absent instead of failing.
                    logger.error(String.format("Email templating does not support field type %s.", fieldDefinition.fieldType));
                    return null;
            }
        }

        @Override
        public boolean isEmpty() {
            // Checks read permission on every defined field, not whether the artifact holds
            // values; the hash is empty only when no defined field is readable.
            return enrichedArtifact.blueprintVersion.fieldDefinitions.keySet().stream()
                    .map(permissionsForUser.fieldPermissionsItems::get)
                    .noneMatch(FieldPermissionsItem::hasReadPermission);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("gh.notifications.artifact-template-context");
}
