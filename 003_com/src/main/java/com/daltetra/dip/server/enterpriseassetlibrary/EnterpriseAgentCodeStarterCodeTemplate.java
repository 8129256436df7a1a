/*
 * Describes an agent-code starter template: a description, a JSON quick-test query, an image-input
 * flag, the agent code data and a sub-type. Sub-types are looked up case-insensitively by their
 * short name through a static map built once from the enum's values.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.NonNull;

@UIModel
public class EnterpriseAgentCodeStarterCodeTemplate extends EnterpriseStarterCodeTemplate {
    public String description;
    public JsonObject quickTestQuery;
    public boolean supportsImageInputs;
    public TemplateSubType templateSubType;
    public @NonNull String agentCodeData;

    public enum TemplateSubType {
        PYTHON("python")
        ;

        private final String name;
        /**
         * Filled by the static block below, keyed by each constant's lowercased name; it is only
         * read after that.
         */
        private static final Map<String, TemplateSubType> enumValByName = new HashMap<>();

        static {
            for (TemplateSubType subtype : TemplateSubType.values()) {
                // Locale.ROOT keeps lowercasing independent of the server's default locale, so
                // keys stay stable under locales with special casing rules.
                enumValByName.put(subtype.name.toLowerCase(Locale.ROOT), subtype);
            }
        }

        TemplateSubType(String name) {
            this.name = name;
        }

        public static TemplateSubType fromString(String name) {
            // Case-insensitive lookup: "Python" and "PYTHON" both find PYTHON. A name with no
            // entry, such as "java", gives null, and so does null input.
            return name == null ? null : enumValByName.get(name.toLowerCase(Locale.ROOT));
        }

        public String getName() {
            return name;
        }
    }

    @Override
    public String getTemplateSubTypeName() {
        // Gives null when no sub-type is set, otherwise the constant's short name, for example
        // "python".
        return templateSubType == null ? null : templateSubType.getName();
    }
}
