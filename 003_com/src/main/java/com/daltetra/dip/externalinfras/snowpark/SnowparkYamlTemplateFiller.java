/*
 * Produces a Snowpark service YAML specification. It reads a template resource and replaces its
 * placeholder tokens with values from the first container and first endpoint of a spec, plus
 * generated env, resources and logExporters sections. The section builders share keyNewLine and
 * keyValueNewLine, which indent by two spaces per level. An optional part that is null or empty
 * becomes an empty string, so its placeholder disappears.
 */
package com.daltetra.dip.externalinfras.snowpark;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkDetailedService;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SnowparkYamlTemplateFiller {
    /**
     * Two spaces per level, so level 2 gives four spaces of indent.
     */
    private static final String INDENT_UNIT = "  ";

    private static final String IMAGE_FIELD = "__SNW_ENVIRONMENT_IMAGE__";
    private static final String READINESS_FIELD = "__SNW_READINESS_ROUTE__";
    private static final String PUBLIC_ENDPOINT_FIELD = "__SNW_PUBLIC_ENDPOINT__";
    private static final String ENV_VARS_FIELD = "__SNW_ENV_VARS__";
    private static final String RESOURCES_FIELD = "__SNW_RESOURCES__";
    private static final String LOG_EXPORTERS_FIELD = "__SNW_LOG_EXPORTERS__";

    private SnowparkYamlTemplateFiller() {}

    public static String getSpecificationsFromTemplate(final SnowparkDetailedService.@NonNull YamlSpec serviceSpec) throws IOException {
        File serviceYamlTemplate = DKUApp.getResourceFile("api-deployer", "snowpark", "service.yaml.template");

        // Only the first container and first endpoint are used; an empty list throws
        // IndexOutOfBoundsException.
        SnowparkDetailedService.YamlContainer yamlContainer = serviceSpec.containers.get(0);
        SnowparkDetailedService.YamlEndpoint yamlEndpoint = serviceSpec.endpoints.get(0);

        // String.replace swaps every occurrence of each placeholder. Image, readiness path and the
        // public flag are inserted as is, while the generated sections quote and escape their
        // values.
        return DKUFileUtils.readFileToStringUTF8(serviceYamlTemplate)
                .replace(IMAGE_FIELD, yamlContainer.image)
                .replace(READINESS_FIELD, yamlContainer.readinessProbe.path)
                .replace(PUBLIC_ENDPOINT_FIELD, String.valueOf(yamlEndpoint.isPublic()))
                .replace(ENV_VARS_FIELD, getEnvVarsYamlSection(yamlContainer.env, 2))
                .replace(RESOURCES_FIELD, getResourcesSection(yamlContainer.resources, 2))
                .replace(LOG_EXPORTERS_FIELD, getlogExportersSection(serviceSpec.logExporters, 1));
    }

    /**
     * For env {A: x} at level 2, this gives four spaces then env:, then six spaces then A: "x".
     * Each line ends with the platform line separator.
     */
    private static String getEnvVarsYamlSection(@Nullable Map<String,String> env, int indentationLevel) {
        StringBuilder section = new StringBuilder();
        if (env != null && !env.isEmpty()) {
            section.append(keyNewLine("env", indentationLevel));
            for (Map.Entry<String,String> entry : env.entrySet()) {
                section.append(keyValueNewLine(entry.getKey(), entry.getValue(), indentationLevel + 1));
            }
        }
        return section.toString();
    }

    /**
     * A non-null resources object always emits its key line, even when both requests and limits
     * are null.
     */
    private static String getResourcesSection(SnowparkDetailedService.@Nullable YamlResources resources, int indentationLevel) {
        StringBuilder section = new StringBuilder();
        if (resources != null) {
            section.append(keyNewLine("resources", indentationLevel));
            addResourceSection(resources.requests, section, indentationLevel + 1, "requests");
            addResourceSection(resources.limits, section, indentationLevel + 1, "limits");
        }
        return section.toString();
    }

    /**
     * Blank cpu, memory and GPU values are left out. The key line is still written whenever the
     * resource is non-null, so an all-blank resource leaves an empty requests: or limits: entry.
     */
    private static void addResourceSection(SnowparkDetailedService.@Nullable YamlResource resource, @NonNull StringBuilder section, int indentationLevel, String key) {
        if (resource != null) {
            section.append(keyNewLine(key, indentationLevel));
            if (StringUtils.isNotBlank(resource.cpu)) {
                section.append(keyValueNewLine("cpu", resource.cpu, indentationLevel + 1));
            }
            if (StringUtils.isNotBlank(resource.memory)) {
                section.append(keyValueNewLine("memory", resource.memory, indentationLevel + 1));
            }
            if (StringUtils.isNotBlank(resource.getNvidiaComGpu())) {
                section.append(keyValueNewLine("nvidia.com/gpu", resource.getNvidiaComGpu(), indentationLevel + 1));
            }
        }
    }

    /**
     * eventTableConfig is nested one level under logExporters and logLevel two levels under it;
     * only a non-blank logLevel is written.
     */
    private static String getlogExportersSection(SnowparkDetailedService.@Nullable YamlLogExporters logExporters, int indentationLevel) {
        StringBuilder section = new StringBuilder();
        if (logExporters != null) {
            section.append(keyNewLine("logExporters", indentationLevel));

            if (logExporters.eventTableConfig != null) {
                section.append(keyNewLine("eventTableConfig", indentationLevel + 1));
                if (StringUtils.isNotBlank(logExporters.eventTableConfig.logLevel)) {
                    section.append(keyValueNewLine("logLevel", logExporters.eventTableConfig.logLevel, indentationLevel + 2));
                }
            }
        }

        return section.toString();
    }

    private static String keyNewLine(String key, int indentationLevel) {
        return String.format("%s%s:%n", INDENT_UNIT.repeat(indentationLevel), key);
    }

    private static String keyValueNewLine(String key, String value, int indentationLevel) {
        // The value is always wrapped in double quotes; a null value is formatted as the text null
        // inside those quotes.
        return String.format("%s%s: \"%s\"%n", INDENT_UNIT.repeat(indentationLevel), key, escapeDoubleQuoted(value));
    }

    private static String escapeDoubleQuoted(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again. a"b becomes a\"b, and a line break becomes \n.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }
}
