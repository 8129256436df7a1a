/*
 * Describes a notebook starter template by its kind, source, language subtype and notebook
 * content. The kind and subtype enums parse strings case-insensitively through lowercase-keyed
 * maps filled in static blocks, and return null for null or unknown names. getTemplateSubTypeName
 * exposes the subtype's display name.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.NonNull;

@UIModel
public class EnterpriseNotebookStarterCodeTemplate extends EnterpriseStarterCodeTemplate {

    public enum TemplateKind {
        STANDALONE, DATASET, PRE_BUILT, RETRIEVABLE_KNOWLEDGE;

        /**
         * Keyed by the lowercased constant name, so fromString("Pre_Built") yields PRE_BUILT and
         * "retrievable_knowledge" yields RETRIEVABLE_KNOWLEDGE.
         */
        private static final Map<String, TemplateKind> enumValByName = new HashMap<>();
        static {
            for (TemplateKind ntemplateKind : TemplateKind.values()) {
                enumValByName.put(ntemplateKind.name().toLowerCase(Locale.ROOT), ntemplateKind);
            }
        }

        public static TemplateKind fromString(String name) {
            return name == null ? null : enumValByName.get(name.toLowerCase(Locale.ROOT));
        }
    }

    public enum TemplateSource {
        ENTERPRISE_ASSET_LIBRARY,
        CUSTOM,
        PLUGIN;
    }


    public enum TemplateSubType {
        PYTHON("python"), R("R"), SCALA("scala"), JULIA("julia");

        private final String name;

        /**
         * Keyed by the lowercased display name rather than the constant name; both "R" and "r"
         * resolve to R.
         */
        private static final Map<String, TemplateSubType> enumValByName = new HashMap<>();
        static {
            for (TemplateSubType subtype : TemplateSubType.values()) {
                enumValByName.put(subtype.name.toLowerCase(Locale.ROOT), subtype);
            }
        }

        TemplateSubType(String name) {
            this.name = name;
        }

        public static TemplateSubType fromString(String name) {
            return name == null ? null : enumValByName.get(name.toLowerCase(Locale.ROOT));
        }

        public String getName() { return this.name; }
    }

    /**
     * All-lowercase form of each subtype; it differs from getName only for R, which gives "R"
     * there and "r" here.
     */
    public static final Map<TemplateSubType, String> SUBTYPE_DESCRIPTOR = Map.of(
            TemplateSubType.PYTHON, "python",
            TemplateSubType.R, "r",
            TemplateSubType.SCALA, "scala",
            TemplateSubType.JULIA, "julia"
    );

    public TemplateSubType templateSubType;
    public @NonNull TemplateKind templateKind;
    public @NonNull TemplateSource templateSource;
    public JupyterUtils.@NonNull NotebookSafeForWritingNew notebookData;

    @Override
    public String getTemplateSubTypeName() {
        // A null subtype yields null instead of failing.
        return templateSubType == null ? null : templateSubType.getName();
    }
}
