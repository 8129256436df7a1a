/*
 * Polymorphic auto-governance configuration for an artifact, written to and read from JSON under a
 * type string naming one of three concrete classes. The abstract layers stack their settings: the
 * model level holds model-version settings, the project level adds bundle and model settings, and
 * the instance level adds project settings. A project configuration therefore carries three
 * settings and an instance configuration four. Each concrete class has a build factory that
 * assigns its settings by reference, and every settings field starts as a fresh default
 * configuration. For logging, each one is identified by its artifact id.
 */
package com.daltetra.gh.core.models.governance;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Collections;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Each mapping ties a type string ("instance", "project", "model") to the concrete class used for
 * that JSON value.
 */
@PolyJSON({
        @Mapping(type = ArtifactAutoGovernanceConfiguration.InstanceAutoGovernanceConfiguration.TYPE, value = ArtifactAutoGovernanceConfiguration.InstanceAutoGovernanceConfiguration.class),
        @Mapping(type = ArtifactAutoGovernanceConfiguration.ProjectAutoGovernanceConfiguration.TYPE, value = ArtifactAutoGovernanceConfiguration.ProjectAutoGovernanceConfiguration.class),
        @Mapping(type = ArtifactAutoGovernanceConfiguration.ModelAutoGovernanceConfiguration.TYPE, value = ArtifactAutoGovernanceConfiguration.ModelAutoGovernanceConfiguration.class)
})
@UIModel
public abstract class ArtifactAutoGovernanceConfiguration implements LoggableAPIResource {
    public @Nullable String artifactId;

    @Override
    public Map<String, Object> getLoggableIdentifiers() {
        // Collections.singletonMap accepts a null value, so an unset artifactId gives a one-entry
        // map with "id" mapped to null; the map is immutable.
        return Collections.singletonMap("id", artifactId);
    }

    public static abstract class AModelAutoGovernanceConfiguration extends ArtifactAutoGovernanceConfiguration {
        /**
         * Starts as a new default configuration, so it is non-null unless overwritten.
         */
        public AutoGovernanceConfiguration modelVersionsConfig = new AutoGovernanceConfiguration();
    }

    public static final class ModelAutoGovernanceConfiguration extends AModelAutoGovernanceConfiguration {
        public static final String TYPE = "model";

        /**
         * Both arguments are stored by reference without null checks.
         */
        public static ModelAutoGovernanceConfiguration build(
                String artifactId,
                AutoGovernanceConfiguration modelVersionsConfig
        ) {
            ModelAutoGovernanceConfiguration modelAutoGovernConfiguration = new ModelAutoGovernanceConfiguration();
            modelAutoGovernConfiguration.artifactId = artifactId;
            modelAutoGovernConfiguration.modelVersionsConfig = modelVersionsConfig;
            return modelAutoGovernConfiguration;
        }
    }

    public static abstract class AProjectAutoGovernanceConfiguration extends AModelAutoGovernanceConfiguration {
        public AutoGovernanceConfiguration bundlesConfig = new AutoGovernanceConfiguration();
        public AutoGovernanceConfiguration modelsConfig = new AutoGovernanceConfiguration();
    }

    public static final class ProjectAutoGovernanceConfiguration extends AProjectAutoGovernanceConfiguration {
        public static final String TYPE = "project";

        /**
         * artifactId may be null; the three settings are stored as given.
         */
        public static ProjectAutoGovernanceConfiguration build(
                @Nullable String artifactId,
                AutoGovernanceConfiguration bundlesConfig,
                AutoGovernanceConfiguration modelsConfig,
                AutoGovernanceConfiguration modelVersionsConfig
        ) {
            ProjectAutoGovernanceConfiguration projectAutoGovernanceConfiguration = new ProjectAutoGovernanceConfiguration();
            projectAutoGovernanceConfiguration.artifactId = artifactId;
            projectAutoGovernanceConfiguration.bundlesConfig = bundlesConfig;
            projectAutoGovernanceConfiguration.modelsConfig = modelsConfig;
            projectAutoGovernanceConfiguration.modelVersionsConfig = modelVersionsConfig;
            return projectAutoGovernanceConfiguration;
        }
    }

    public static abstract class AInstanceAutoGovernanceConfiguration extends AProjectAutoGovernanceConfiguration {
        /**
         * Initialised like the inherited settings, so a freshly created instance configuration has
         * four non-null default settings.
         */
        public AutoGovernanceConfiguration projectsConfig = new AutoGovernanceConfiguration();
    }

    public static final class InstanceAutoGovernanceConfiguration extends AInstanceAutoGovernanceConfiguration {
        public static final String TYPE = "instance";

        /**
         * Takes no artifact id, so the result keeps artifactId null and logs "id" mapped to null.
         */
        public static InstanceAutoGovernanceConfiguration build(
                AutoGovernanceConfiguration projectsConfig,
                AutoGovernanceConfiguration bundlesConfig,
                AutoGovernanceConfiguration modelsConfig,
                AutoGovernanceConfiguration modelVersionsConfig
        ) {
            InstanceAutoGovernanceConfiguration instanceAutoGovernanceConfiguration = new InstanceAutoGovernanceConfiguration();
            instanceAutoGovernanceConfiguration.projectsConfig = projectsConfig;
            instanceAutoGovernanceConfiguration.bundlesConfig = bundlesConfig;
            instanceAutoGovernanceConfiguration.modelsConfig = modelsConfig;
            instanceAutoGovernanceConfiguration.modelVersionsConfig = modelVersionsConfig;
            return instanceAutoGovernanceConfiguration;
        }
    }
}
