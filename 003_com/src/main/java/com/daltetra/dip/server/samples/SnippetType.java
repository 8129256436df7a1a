/*
 * Enumerates the snippet languages with the name that both identifies a type and names its storage
 * folders, and the file extension for its variation files.
 */
package com.daltetra.dip.server.samples;

import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;

import java.util.List;

@UIModel
public enum SnippetType {
    PYTHON("python", "py"),
    JULIA("julia", "julia"),
    R("R", "R"),
    SCALA("scala", "scala"),
    HIVE("hive", "sql"),
    KSQL("ksql", "sql"),
    SQL("sql", "sql"),
    PIG("pig", "pig"),
    IMPALA("impala", "sql"),
    SHELL("shell", "sh"),
    WEBAPP_STANDARD("webapp_standard", null), WEBAPP_BOKEH("webapp_bokeh", null),
    WEBAPP_DASH("webapp_dash", null), WEBAPP_SHINY("webapp_shiny", null),
    WEBAPP_STREAMLIT("webapp_streamlit", null),
    RMARKDOWN("rmarkdown", "Rmd");

    /**
     * Used for lookup by name, as the custom snippet folder, and as the built-in resource folder.
     */
    private String name;
    /**
     * Null for the webapp types.
     */
    private String extension;

    SnippetType(String name, String extension) {
        this.name = name;
        this.extension = extension;
    }

    public String getName() {
        return this.name;
    }

    public String getExtension() {
        return this.extension;
    }

    public List<String> getAllReadFolders() {
        // Returns a new list with only the type's own name, so each type reads built-ins from a
        // single folder.
        return Lists.newArrayList(this.name);
    }

    public static SnippetType getSnippetTypeByName(String name) {
        for (SnippetType snippetType : SnippetType.values()) {
            // Exact, case-sensitive match, so "R" resolves but "r" does not; a null name matches
            // nothing and throws.
            if (snippetType.getName().equals(name)) {
                return snippetType;
            }
        }
        throw new IllegalArgumentException("Invalid snippet type " + name);
    }
}
