/*
 * Models a container service together with its first container's image, readiness path,
 * environment variables, resource requests and limits, public-endpoint flag and event-table log
 * level, and converts it to and from a YAML service specification with SnakeYAML.
 * buildFromSpecification parses the text into the nested Yaml* holder classes and reads only the
 * first container and the first endpoint. createYamlSpecification goes the other way through
 * createYamlSpecHolder and always emits one fixed-name container and one endpoint, both on port
 * 8080. Both directions share createYaml, which maps the "nvidia.com/gpu" key onto a private field
 * and leaves null properties out of the output.
 */
package com.daltetra.dip.externalinfras.snowpark.datamodel;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Contains more detailed information than {@link SnowparkService}, like container definition and endpoints
 * specification.
 */
public class SnowparkDetailedService extends SnowparkService {
    /**
     * Holds either the parsed container's env map, used as is, or a new empty HashMap;
     * createYamlSpecHolder writes no env key when this map is empty.
     */
    public final @NonNull Map<String, String> environmentVariables;
    /**
     * Null when the parsed spec has no logExporters or no eventTableConfig; a blank value makes
     * createYamlSpecHolder emit no logExporters section.
     */
    public final @Nullable String eventTableLogLevel;
    /**
     * Null when the spec has no container or the first container has no readiness probe.
     */
    public final String healthUrl;
    public final String containerImageUri;
    public final boolean publicEndpoint;
    /**
     * Empty SnowparkResource objects, not null, when the spec gives no resources;
     * createYamlSpecHolder relies on isEmpty to decide whether to write them.
     */
    public final @NonNull SnowparkResource requests;
    public final @NonNull SnowparkResource limits;

    public SnowparkDetailedService(@NonNull String name, @NonNull String databaseName,
                                   @NonNull String schemaName,
                                   @Nullable String computePoolName, int minInstances, int maxInstances,
                                   @NonNull Map<String, String> environmentVariables,
                                   String healthUrl, String containerImageUri, boolean publicEndpoint,
                                   @NonNull SnowparkResource requests,
                                   @NonNull SnowparkResource limits, @Nullable String eventTableLogLevel) {
        super(name, databaseName, schemaName, computePoolName, minInstances, maxInstances);
        this.environmentVariables = environmentVariables;
        this.healthUrl = healthUrl;
        this.containerImageUri = containerImageUri;
        this.publicEndpoint = publicEndpoint;
        this.requests = requests;
        this.limits = limits;
        this.eventTableLogLevel = eventTableLogLevel;
    }

    /**
     * Factory method building the service from its YAML specification
     */
    public static SnowparkDetailedService buildFromSpecification(@NonNull String name, @NonNull String databaseName,
                                                                 @NonNull String schemaName,
                                                                 @Nullable String computePoolName,
                                                                 int minInstances, int maxInstances,
                                                                 @NonNull String yamlSpecification) {
        // Only endpoints and logExporters are null-checked below, so the specification must
        // contain a spec section with a containers list.
        YamlSpecHolder yamlSpecHolder = parseYamlSpecification(yamlSpecification);
        List<YamlContainer> containers = yamlSpecHolder.spec.containers;
        List<YamlEndpoint> endpoints = yamlSpecHolder.spec.endpoints;
        YamlLogExporters logExporters = yamlSpecHolder.spec.logExporters;
        // For example, "logExporters: {eventTableConfig: {logLevel: INFO}}" yields "INFO", while a
        // spec without logExporters yields null.
        String eventTableLogLevel = (logExporters != null && logExporters.eventTableConfig != null)
                ? logExporters.eventTableConfig.logLevel : null;

        String healthUrl = null;
        String containerImageUri = null;
        Map<String, String> environmentVariables = new HashMap<>();
        boolean publicEndpoint = false;
        SnowparkResource requests = new SnowparkResource();
        SnowparkResource limits = new SnowparkResource();
        // With an empty container list the defaults stay: null health URL and image, an empty
        // environment map and empty requests and limits.
        if (!containers.isEmpty()) {
            YamlContainer container = containers.get(0); // use the first one
            healthUrl = container.readinessProbe != null ? container.readinessProbe.path : null;
            containerImageUri = container.image;
            if (container.env != null) {
                environmentVariables = container.env;
            }
            YamlResources resources = container.resources;
            if (resources != null) {
                // Each side is mapped separately, so a resources block with only limits gives
                // empty requests and filled limits.
                requests = mapResource(resources.requests);
                limits = mapResource(resources.limits);
            }
        }
        if (endpoints != null && !endpoints.isEmpty()) {
            YamlEndpoint endpoint = endpoints.get(0); // use the first one
            // The flag comes from the endpoint's "public" bean property, which is read through
            // setPublic during parsing.
            publicEndpoint = endpoint.isPublic();
        }
        return new SnowparkDetailedService(name, databaseName, schemaName, computePoolName, minInstances, maxInstances,
                environmentVariables, healthUrl, containerImageUri, publicEndpoint, requests, limits, eventTableLogLevel);
    }

    /**
     * Can throw from createYamlSpecHolder when limits are set without requests.
     */
    public String createYamlSpecification() {
        YamlSpecHolder data = createYamlSpecHolder();
        org.yaml.snakeyaml.Yaml yaml = createYaml();
        return yaml.dump(data);
    }

    private static YamlSpecHolder parseYamlSpecification(String yamlSpec) {
        org.yaml.snakeyaml.Yaml yaml = createYaml();
        return yaml.loadAs(yamlSpec, YamlSpecHolder.class);
    }

    /**
     * A new instance is built on each call, with the same settings for parsing and dumping, so a
     * dumped spec reads back with the same key mapping.
     */
    private static org.yaml.snakeyaml.Yaml createYaml() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setIndent(2);
        dumperOptions.setPrettyFlow(true);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

        // Returning null from representJavaBeanProperty makes SnakeYAML skip the property, so a
        // container without resources gets no "resources: null" line.
        Representer representer = new Representer(dumperOptions) {
            @Override
            protected NodeTuple representJavaBeanProperty(Object javaBean, Property property, Object propertyValue, Tag customTag) {
                // Do not export values that are absent for a better YAML generation
                if (propertyValue == null) {
                    return null;
                } else {
                    return super.representJavaBeanProperty(javaBean, property, propertyValue, customTag);
                }
            }
        };
        // allow missing properties
        representer.getPropertyUtils().setSkipMissingProperties(true);


        // The Constructor roots parsing at YamlSpecHolder, which is why loadAs maps the top-level
        // "spec" key onto that class.
        LoaderOptions loaderOptions = new LoaderOptions();
        Constructor constructor = new Constructor(YamlSpecHolder.class, loaderOptions);

        // The GPU key contains a dot and a slash, which a Java identifier cannot, so a property
        // named GPU_YAML_NAME is substituted and backed by the getter and setter named by the
        // constants. The raw field is excluded so it is not also handled under its Java name. The
        // description is registered on both constructor and representer so that reading and
        // writing use the same key.
        TypeDescription resourceDesc = new TypeDescription(YamlResource.class);
        resourceDesc.substituteProperty(YamlResource.GPU_YAML_NAME, String.class, YamlResource.GPU_GETTER_NAME, YamlResource.GPU_SETTER_NAME);
        resourceDesc.setExcludes(YamlResource.GPU_FIELD_NAME);
        constructor.addTypeDescription(resourceDesc);
        representer.addTypeDescription(resourceDesc);

        return new org.yaml.snakeyaml.Yaml(constructor, representer, dumperOptions, loaderOptions);
    }

    /**
     * Copies the three strings unchanged; a null YAML resource gives an empty SnowparkResource, so
     * callers never get null.
     */
    private static @NonNull SnowparkResource mapResource(@Nullable YamlResource yamlResource) {
        SnowparkResource result = new SnowparkResource();
        if (yamlResource != null) {
            result.cpu = yamlResource.cpu;
            result.memory = yamlResource.memory;
            result.gpu = yamlResource.nvidiaComGpu;
        }
        return result;
    }

    /**
     * Returns null for an empty resource so the representer drops the key; blank strings become
     * null and are dropped the same way, so "cpu: ''" is never written.
     */
    private static @Nullable YamlResource mapResource(@NonNull SnowparkResource resource) {
        if (resource.isEmpty()) {
            return null;
        }
        YamlResource result = new YamlResource();
        result.cpu = StringUtils.nullIfBlank(resource.cpu);
        result.memory = StringUtils.nullIfBlank(resource.memory);
        result.nvidiaComGpu = StringUtils.nullIfBlank(resource.gpu);
        return result;
    }

    /**
     * The endpoint name written here is the same literal as SnowparkService.ENDPOINT_NAME, and the
     * readiness probe uses the same port 8080 as the endpoint.
     */
    public @NonNull YamlSpecHolder createYamlSpecHolder() {
        YamlEndpoint endpoint = new YamlEndpoint();
        endpoint.name = "prediction-endpoint";
        endpoint.port = 8080;
        // Written under the bean property exposed by isPublic and setPublic, not under the private
        // field's name.
        endpoint.publicAccess = publicEndpoint;
        List<YamlEndpoint> endpoints = new ArrayList<>(1);
        endpoints.add(endpoint);

        YamlReadinessProbe readinessProbe = new YamlReadinessProbe();
        readinessProbe.path = healthUrl;
        readinessProbe.port = 8080;

        YamlContainer container = new YamlContainer();
        container.name = "prediction-container";
        container.image = containerImageUri;
        container.readinessProbe = readinessProbe;
        if (!environmentVariables.isEmpty()) {
            container.env = environmentVariables;
        }
        // For example, requests empty and limits with cpu "2": mapResource(requests) returns null
        // and the exception is thrown. Requests with memory set and limits empty: limits maps to
        // null and is left out of the YAML.
        if (!requests.isEmpty() || !limits.isEmpty()) {
            YamlResources resources = new YamlResources();
            resources.requests = mapResource(requests);
            if (resources.requests == null) {
                throw ErrorContext.ice("You can't specify a memory/CPU limit for the container without a requested memory/CPU. You can update this in the infrastructure settings.");
            }
            resources.limits = mapResource(limits);
            container.resources = resources;
        }
        List<YamlContainer> containers = new ArrayList<>();
        containers.add(container);

        YamlLogExporters yamlLogExporters;
        // Blank or null log level gives a null logExporters, which the representer then omits.
        if (org.apache.commons.lang3.StringUtils.isBlank(eventTableLogLevel)) {
            yamlLogExporters = null;
        } else {
            YamlEventTableConfig eventTableConfig = new YamlEventTableConfig();
            eventTableConfig.logLevel = eventTableLogLevel;
            yamlLogExporters = new YamlLogExporters();
            yamlLogExporters.eventTableConfig = eventTableConfig;
        }

        YamlSpec spec = new YamlSpec();
        spec.containers = containers;
        spec.endpoints = endpoints;
        spec.logExporters = yamlLogExporters;


        YamlSpecHolder data = new YamlSpecHolder();
        data.spec = spec;
        return data;
    }

    /**
     * Uses instanceof here, but super.equals compares exact classes, so the class check still
     * applies.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SnowparkDetailedService)) return false;
        if (!super.equals(o)) return false;
        SnowparkDetailedService service = (SnowparkDetailedService) o;
        return publicEndpoint == service.publicEndpoint &&
                environmentVariables.equals(service.environmentVariables) &&
                Objects.equals(eventTableLogLevel, service.eventTableLogLevel) &&
                Objects.equals(healthUrl, service.healthUrl) &&
                Objects.equals(containerImageUri, service.containerImageUri) &&
                requests.equals(service.requests) &&
                limits.equals(service.limits);
    }

    @Override
    public int hashCode() {
        // Chains the parent hash so that objects equal under equals, which also checks the parent
        // fields, hash alike.
        return Objects.hash(super.hashCode(), environmentVariables, eventTableLogLevel, healthUrl, containerImageUri, publicEndpoint, requests, limits);
    }

    // Yaml holding classes

    public static class YamlSpecHolder {
        /**
         * Public field names in these holder classes are the YAML keys read and written, e.g.
         * spec, containers, readinessProbe, logExporters and eventTableConfig.
         */
        public YamlSpec spec;
    }

    public static class YamlSpec {
        public List<YamlContainer> containers;
        public List<YamlEndpoint> endpoints;
        public YamlLogExporters logExporters;
    }

    public static class YamlContainer {
        public String image;
        public String name;
        public YamlReadinessProbe readinessProbe;
        public Map<String, String> env;
        public YamlResources resources;
    }

    public static class YamlReadinessProbe {
        public String path;
        public int port;
    }

    public static class YamlResources {
        public YamlResource requests;
        public YamlResource limits;
    }

    /**
     * memory and cpu are plain keys; the GPU value is reached only through the substituted
     * property set up in createYaml.
     */
    public static class YamlResource {
        public String memory;
        public String cpu;
        public static final String GPU_YAML_NAME = "nvidia.com/gpu";
        public static final String GPU_FIELD_NAME = "nvidiaComGpu";
        @SuppressWarnings("unused")
        private String nvidiaComGpu;
        public static final String GPU_GETTER_NAME = "getNvidiaComGpu";

        @SuppressWarnings("unused")
        public String getNvidiaComGpu() {
            return nvidiaComGpu;
        }

        public static final String GPU_SETTER_NAME = "setNvidiaComGpu";

        @SuppressWarnings("unused")
        public void setNvidiaComGpu(String nvidiaComGpu) {
            this.nvidiaComGpu = nvidiaComGpu;
        }
    }

    /**
     * "public" is a Java keyword, so the flag is stored in a private field and exposed as a bean
     * property through isPublic and setPublic.
     */
    public static class YamlEndpoint {
        public String name;
        public int port;
        @SuppressWarnings("unused")
        private boolean publicAccess;

        @SuppressWarnings("unused")
        public boolean isPublic() {
            return publicAccess;
        }

        @SuppressWarnings("unused")
        public void setPublic(boolean publik) {
            publicAccess = publik;
        }
    }

    public static class YamlLogExporters {
        public YamlEventTableConfig eventTableConfig;
    }

    public static class YamlEventTableConfig {
        public String logLevel;
    }
}
