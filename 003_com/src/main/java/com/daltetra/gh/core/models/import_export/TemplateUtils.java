package com.daltetra.gh.core.models.import_export;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.utils.IdentifiersUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Exported items hold templated ids, so that an import gives them the ids of its source. The ids
 * of custom items (blueprints, blueprint versions, custom pages, migration paths and actions:
 * {prefix}.{identifier}) are exported as {prefix}.${SOURCE}.{identifier}; an import by the API
 * makes them custom ids again, an import by a plugin makes them that plugin's ids
 * ({prefix}.plugin.{pluginId}.{identifier}). System ids are left as they are.
 */
public class TemplateUtils {
    public static final String SOURCE_TEMPLATE = "${SOURCE}";

    private static final String PREFIXES = String.join("|", IdentifiersUtils.BLUEPRINT_PREFIX, IdentifiersUtils.BLUEPRINT_VERSION_PREFIX,
            IdentifiersUtils.CUSTOM_PAGE_PREFIX, IdentifiersUtils.BLUEPRINT_VERSION_MIGRATION_PATH_PREFIX, IdentifiersUtils.INSTANCE_ACTION_PREFIX);
    private static final Pattern CUSTOM_ID = Pattern.compile("(?<![\\w.$-])(" + PREFIXES + ")\\.(" + IdentifiersUtils.HUMAN_READABLE_ID_REGEXP + ")(?![\\w.-])");
    private static final Pattern TEMPLATED_ID = Pattern.compile("(?<![\\w.$-])(" + PREFIXES + ")\\." + Pattern.quote(SOURCE_TEMPLATE) + "\\.(" + IdentifiersUtils.HUMAN_READABLE_ID_REGEXP + ")(?![\\w.-])");

    public static <T> T templatizeIds(T item, Class<T> clazz) {
        String json = JSON.json(item);
        return JSON.parse(CUSTOM_ID.matcher(json).replaceAll("$1." + Matcher.quoteReplacement(SOURCE_TEMPLATE) + ".$2"), clazz);
    }

    public static MultiExportContainer replaceTemplatedIds(MultiExportContainer container, ImportSource importSource, @Nullable String pluginId) {
        return JSON.parse(replaceTemplatedIds(JSON.json(container), importSource, pluginId), MultiExportContainer.class);
    }

    public static String replaceTemplatedIds(String text, ImportSource importSource, @Nullable String pluginId) {
        String replacement = importSource == ImportSource.PLUGIN ? "$1." + IdentifiersUtils.PLUGIN_PREFIX + "." + Matcher.quoteReplacement(String.valueOf(pluginId)) + ".$2" : "$1.$2";
        return TEMPLATED_ID.matcher(text).replaceAll(replacement);
    }
}
