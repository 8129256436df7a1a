/*
 * Base type for starter code templates stored as polymorphic JSON, where the templateType property
 * names the concrete subclass: NOTEBOOK, WEB_APP or CODE_AGENT. The nested TemplateType enum
 * parses type names case-insensitively and, through supports, checks a subtype name against the
 * subtype enum of the matching subclass. The raw and typed details classes carry version, type,
 * subtype and kind, and toTypedDetails turns the raw type string into the enum. The static
 * toUIEnterpriseStarterCodeTemplate methods copy a template and stamp it with the collection id
 * and, in one overload, the collection name.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetCollection;
import com.daltetra.dip.util.AbstractTemplateService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@PolyJSON(
    value = {
        @Mapping(value = EnterpriseNotebookStarterCodeTemplate.class, type = "NOTEBOOK"),
        @Mapping(value = EnterpriseWebAppStarterCodeTemplate.class, type = "WEB_APP"),
        @Mapping(value = EnterpriseAgentCodeStarterCodeTemplate.class, type = "CODE_AGENT")
    },
    typeProperty = "templateType",
    enumClass = EnterpriseStarterCodeTemplate.TemplateType.class
)
@UIModel
public abstract class EnterpriseStarterCodeTemplate extends AbstractTemplateService.TemplateDesc implements EnterpriseAsset {

    public String version;
    public @Nullable VersionTag creationTag;
    public @Nullable VersionTag versionTag;

    public enum TemplateType {
        NOTEBOOK("notebook"),
        WEB_APP("web_app"),
        CODE_AGENT("code_agent");

        private final String name;

        /**
         * Keyed by the lower-cased lookup name and filled once by the static block below, after
         * every constant exists.
         */
        private static final Map<String, TemplateType> enumValByName = new HashMap<>();

        TemplateType(String name) {
            this.name = name;
        }

        static {
            Stream.of(TemplateType.values()).forEach(tmplType -> {
                enumValByName.put(tmplType.name.toLowerCase(Locale.ROOT), tmplType);
            });
        }

        /**
         * Same as fromStringIgnoreCase, so it never throws and may return null.
         */
        public static TemplateType fromString(String name) {
            return fromStringIgnoreCase(name);
        }

        public static TemplateType fromStringIgnoreCase(String name) {
            // Lower-cases the input before lookup, so "Web_App" and "WEB_APP" both yield WEB_APP;
            // null or an unknown name yields null.
            return name == null ? null : enumValByName.get(name.toLowerCase(Locale.ROOT));
        }

        /**
         * Strict variant: an unknown or null name throws IllegalArgumentException instead of
         * returning null.
         */
        public static TemplateType getTemplateTypeByName(String name) {
            TemplateType templateType = fromStringIgnoreCase(name);
            if (templateType == null) {
                throw new IllegalArgumentException("Invalid starter code template type " + name);
            }
            return templateType;
        }

        public String getName() {
            return name;
        }

        /**
         * Delegates to the fromString of the subtype enum belonging to this type; for WEB_APP,
         * "Dash" gives true and a null or unlisted name gives false.
         */
        public boolean supports(String templateSubType) {
            return switch(this) {
                case NOTEBOOK -> EnterpriseNotebookStarterCodeTemplate.TemplateSubType.fromString(templateSubType) != null;
                case WEB_APP -> EnterpriseWebAppStarterCodeTemplate.TemplateSubType.fromString(templateSubType) != null;
                case CODE_AGENT -> EnterpriseAgentCodeStarterCodeTemplate.TemplateSubType.fromString(templateSubType) != null;
            };
        }
    }

    public record EnterpriseStarterCodeTemplateDetails(String version, TemplateType type, String subtype, String templateKind) {
        /**
         * Shorthand that leaves templateKind null.
         */
        public EnterpriseStarterCodeTemplateDetails(String version, TemplateType type, String subtype) {
            this(version, type, subtype, null);
        }
    }

    public static class EnterpriseStarterCodeTemplateRawDetails {
        public String version;
        public String type;
        public String subtype;
        public String templateKind;

        public EnterpriseStarterCodeTemplateRawDetails() {}

        public EnterpriseStarterCodeTemplateRawDetails(String version, String type, String subtype) {
            this(version, type, subtype, null);
        }

        public EnterpriseStarterCodeTemplateRawDetails(String version, String type, String subtype, String templateKind) {
            this.version = version;
            this.type = type;
            this.subtype = subtype;
            this.templateKind = templateKind;
        }

        /**
         * Because fromString is used, an unrecognised type string becomes a null type here rather
         * than an exception; version, subtype and kind pass through unchanged.
         */
        public EnterpriseStarterCodeTemplateDetails toTypedDetails() {
            return new EnterpriseStarterCodeTemplateDetails(version, TemplateType.fromString(type), subtype, templateKind);
        }
    }

    public @NonNull List<String> tags = new ArrayList<>();

    public TemplateType templateType;

    @JSON.FileTransient
    public String collectionId;

    @JSON.FileTransient
    public String collectionName;

    @JSON.FileTransient
    public boolean starred;

    @JSON.FileTransient
    public @Nullable
    EnterpriseAssetSocialTracking socialTracking;

    @Override
    public @Nullable VersionTag getVersionTag() {
        return versionTag;
    }

    @Override
    public @Nullable VersionTag getCreationTag() {
        return creationTag;    }

    @Override
    public void setVersionTag(@NonNull VersionTag versionTag) {
        this.versionTag = versionTag;
    }

    @Override
    public void setCreationTag(@Nullable VersionTag creationTag) {
        this.creationTag = creationTag;
    }

    public static <T extends EnterpriseStarterCodeTemplate> T toUIEnterpriseStarterCodeTemplate(
        @NonNull String collectionId, final @NonNull T starterCodeTemplate
    ) {
        // Round-trips the template through JSON into its own runtime class. This gives a separate
        // object, so setting collectionId below leaves the caller's template untouched.
        @SuppressWarnings("unchecked")
        final T enterpriseStarterCodeTemplate = (T) JSON.parse(
            JSON.json(starterCodeTemplate),
            starterCodeTemplate.getClass()
        );
        // A null parse result is turned into an exception, so callers never get null.
        if (enterpriseStarterCodeTemplate == null) {
            throw new IllegalStateException("Failed to create a UI-safe copy of EnterpriseStarterCodeTemplate");
        }
        enterpriseStarterCodeTemplate.collectionId = collectionId;
        return enterpriseStarterCodeTemplate;
    }

    public static <T extends EnterpriseStarterCodeTemplate> T toUIEnterpriseStarterCodeTemplate(
        @NonNull EnterpriseAssetCollection collection, final @NonNull T starterCodeTemplate
    ) {
        // Reuses the id-based overload, then adds the collection's display name, which that
        // overload does not set.
        final T enterpriseStarterCodeTemplate = toUIEnterpriseStarterCodeTemplate(
            collection.key.collectionId,
            starterCodeTemplate
        );
        enterpriseStarterCodeTemplate.collectionName = collection.displayName;
        return enterpriseStarterCodeTemplate;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getVersion() {
        // Returns the stored version field, unlike prompts, which report a constant.
        return version;
    }

    @Override
    public @NonNull List<String> getTags() {
        return tags;
    }

    @Override
    public @Nullable
    EnterpriseAssetSocialTracking getSocialTracking() {
        return socialTracking;
    }

    @Override
    public void setSocialTracking(@NonNull EnterpriseAssetSocialTracking socialTracking) {
        this.socialTracking = socialTracking;
    }

    @Override
    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    // Each subclass reports its own subtype's name, possibly null.
    public abstract String getTemplateSubTypeName();

    public boolean hasTemplateSubTypeName(String subtypeName) {
        // Case-insensitive match; a null argument, or a template whose subtype name is null, gives
        // false.
        return subtypeName != null && subtypeName.equalsIgnoreCase(getTemplateSubTypeName());
    }
}
