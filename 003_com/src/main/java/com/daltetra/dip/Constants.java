/*
 * Holds the folder and file names used as path segments. They cover notebook, web-app, report and
 * article templates, custom fields, built-in and user code snippets, and themes.
 */
package com.daltetra.dip;

/**
 *
 * This class hosts constants which are shared across multiple packages
 *
 */
public class Constants {

    /** Do not allow instantiation */
    private Constants() {
    }

    public static final String NOTEBOOK_TEMPLATES_FOLDER_NAME = "notebook-templates";

    public static final String WEBAPP_TEMPLATES_FOLDER_NAME = "web-app-templates";

    public static final String CUSTOM_FIELDS_FOLDER_NAME = "custom-fields";

    public static final String REPORT_TEMPLATES_FOLDER_NAME = "report-templates";

    public static final String ARTICLE_TEMPLATES_FOLDER_NAME = "article-templates";

    public static final String BUILTIN_SNIPPETS_FOLDER_NAME = "builtin-snippets";

    public static final String USER_SNIPPETS_FOLDER_NAME = "code-snippets";

    /**
     * Snippet layout: a "variations" folder plus a meta.json, description.md and documentation.md,
     * all named by the constants that follow.
     */
    public static final String SNIPPETS_VARIATIONS_FOLDER_NAME = "variations";

    public static final String SNIPPETS_META_FILE_NAME = "meta.json";

    public static final String SNIPPETS_DESCRIPTION_FILE_NAME = "description.md";

    public static final String SNIPPETS_DOCUMENTATION_FILE_NAME = "documentation.md";

    public static final String THEMES_FOLDER_NAME = "themes";

    /**
     * Theme layout: a theme.json descriptor, background and thumbnail folders, and a css folder
     * holding theme.css.
     */
    public static final String THEME_META_FILE_NAME = "theme.json";

    public static final String THEME_BACKGROUND_FOLDER_NAME = "background";

    public static final String THEME_THUMBNAIL_FOLDER_NAME = "thumbnail";

    public static final String THEME_CSS_FOLDER_NAME = "css";

    public static final String THEME_CSS_FILE_NAME = "theme.css";
}
