/*
 * A web app starter code template made of a subtype naming the framework, its libraries, a
 * string-to-string data map and the source the template came from. A static table lists, for each
 * subtype, the content keys and file names that make up such an app.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.jspecify.annotations.NonNull;

@UIModel
public class EnterpriseWebAppStarterCodeTemplate extends EnterpriseStarterCodeTemplate {
    public enum TemplateSource {
        ENTERPRISE_ASSET_LIBRARY,
        CUSTOM,
        PLUGIN
    }

    public enum TemplateSubType {
        BOKEH("bokeh"),
        DASH("dash"),
        SHINY("shiny"),
        STANDARD("standard"),
        STREAMLIT("streamlit");

        private final String name;

        /**
         * Keyed by the lower-cased name, so fromString matches case-insensitively; null or unknown
         * input gives null.
         */
        private static final Map<String, TemplateSubType> enumValByName = new HashMap<>();
        static {
            Stream.of(TemplateSubType.values()).forEach(tmplSubType -> {
                enumValByName.put(tmplSubType.name.toLowerCase(Locale.ROOT), tmplSubType);
            });
        }

        TemplateSubType(String name) {
            this.name = name;
        }

        public static TemplateSubType fromString(String name) {
            return name == null ? null : enumValByName.get(name.toLowerCase(Locale.ROOT));
        }

        public String getName() {
            return name;
        }
    }

    public record WebAppContentDescriptor(String key, String fileName) {}

    /**
     * Immutable table with an entry for all five subtypes. For example, SHINY maps key "ui" to
     * ui.R and key "server" to server.R, and STANDARD lists four files.
     */
    public static final Map<TemplateSubType, List<WebAppContentDescriptor>> CONTENT_DESCRIPTORS_BY_SUBTYPE = Map.of(
            TemplateSubType.BOKEH, List.of(new WebAppContentDescriptor("python", "backend.py")),
            TemplateSubType.DASH, List.of(new WebAppContentDescriptor("python", "backend.py")),
            TemplateSubType.SHINY, List.of(new WebAppContentDescriptor("ui", "ui.R"), new WebAppContentDescriptor("server", "server.R")),
            TemplateSubType.STANDARD, List.of(
                    new WebAppContentDescriptor("js", "app.js"),
                    new WebAppContentDescriptor("html", "app.html"),
                    new WebAppContentDescriptor("css", "app.css"),
                    new WebAppContentDescriptor("python", "app.py")
            ),
            TemplateSubType.STREAMLIT, List.of(
                    new WebAppContentDescriptor("python", "backend.py"),
                    new WebAppContentDescriptor("config", "config.toml")
            )
    );

    public List<String> libraries = new ArrayList<>();
    public Map<String, String> data = new HashMap<>();
    public TemplateSubType templateSubType;
    /**
     * Marked non-null but given no default, unlike templateSubType, which may stay null.
     */
    public @NonNull TemplateSource templateSource;

    @Override
    public String getTemplateSubTypeName() {
        // Null when no subtype is set, which makes hasTemplateSubTypeName false for every
        // argument.
        return templateSubType == null ? null : templateSubType.getName();
    }
}
