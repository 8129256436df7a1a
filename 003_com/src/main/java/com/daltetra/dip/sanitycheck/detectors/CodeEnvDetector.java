/*
 * Checks each code env on this node for stale container images. It warns when a Docker-built code
 * env image was created before the base image it was built from, and when a build configuration
 * uses a builder other than Docker. runAnalysis gets a stream of facades from
 * generateCodeEnvFacadesToBeChecked: one per env on a design node, or one per env version on an
 * automation node. It flat-maps each facade through the image-date comparison. Creation dates come
 * from a cache that lives for one run and is keyed by image id, so a base image shared by many
 * envs is looked up once. Checked exceptions are wrapped in InternalException and become a fatal
 * message.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.sanitycheck.SanityCheckDetectorBase;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.html.HtmlEscapers;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component; its five collaborators are supplied through the
 * package-private constructor.
 */
@Component
@NullMarked
public class CodeEnvDetector implements SanityCheckDetectorBase {
    
    private static final DKULogger logger = DKULogger.getLogger("dip.sanitycheck.codeenvdetector");
    
    /**
     * The string that exclusion lists are matched against is the constant's name, because getCode
     * returns name().
     */
    public enum Codes implements InfoMessage.MessageCode {
        WARN_MISC_CODE_ENV_IMAGE_OUT_OF_DATE("Code Envs - Images out of date", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_MISC_CODE_ENV_BUILD_CONFIG_NOT_SUPPORTED("Code Envs - Image Build Config not supported", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING)
        ;
        
        private final String title;
        private final InfoMessage.FixabilityCategory fixability;
        
        Codes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }
        
        @Override
        public String getCode() { return name(); }
        
        @Override
        public String getCodeTitle() { return title; }
        
        public InfoMessage.FixabilityCategory getFixability() { return this.fixability; }
    }
    
    /**
     * Gives design-node envs and automation-node env versions one shape. getVersion is null for
     * design envs and is passed through unchanged when looking up the image tag.
     */
    private interface CodeEnvFacade {
        @Nullable
        String getVersion();
        
        String getName();
        
        CodeEnvModel.EnvLang getEnvLang();
        
        CodeEnvModel.AbstractEnvDesc getEnvDesc();
        
        ApplicationConfigurator.DSSNodeType getDSSNodeType();
    }
    
    /**
     * Created once and reused for every link built by generateCodeEnvLink.
     */
    private static final HrefContext HREF_CONTEXT = new HrefContext("");
    private final DesignNodeCodeEnvsService designNodeCodeEnvsService;
    private final AutomationNodeCodeEnvsService automationNodeCodeEnvsService;
    private final InstallationInformation installationInformation;
    private final DockerImageInformation dockerImageInformation;
    private final ContainerExecInformation containerExecInformation;
    
    @Autowired
    CodeEnvDetector(DesignNodeCodeEnvsService designNodeCodeEnvsService,
                    AutomationNodeCodeEnvsService automationNodeCodeEnvsService,
                    InstallationInformation installationInformation,
                    DockerImageInformation dockerImageInformation,
                    ContainerExecInformation containerExecInformation) {
        this.designNodeCodeEnvsService = designNodeCodeEnvsService;
        this.automationNodeCodeEnvsService = automationNodeCodeEnvsService;
        this.installationInformation = installationInformation;
        this.dockerImageInformation = dockerImageInformation;
        this.containerExecInformation = containerExecInformation;
    }
    
    public List<InfoMessage.MessageCode> getCodes() {
        return Arrays.asList(Codes.values());
    }

    public SanityCheckInfoMessages runAnalysis(AuthCtx authCtx, Set<String> exclusionList) {
        SanityCheckInfoMessages messages = new SanityCheckInfoMessages();

        // The whole analysis is skipped only when every code is excluded. If just one of the two
        // codes is excluded, this method still produces messages for both.
        if (exclusionList.containsAll(Arrays.stream(Codes.values()).map(InfoMessage.MessageCode::getCode).collect(Collectors.toList()))) {
            return messages;
        }
        
        // A new cache is made for each run, so creation dates are never reused from one analysis
        // to the next.
        ImageCreationDateCache imageCreationDateCache = new ImageCreationDateCache();
        try {
            generateCodeEnvFacadesToBeChecked()
                    .flatMap(codeEnvFacade -> generateCodeEnvImageOlderThanBaseImage(authCtx, codeEnvFacade, imageCreationDateCache))
                    .forEach(messages::addMessage);
        } catch (InternalException e) {
            logger.warn("Sanity check failed", e);
            messages.addMessage(createFatalMessage(e));
        }
        return messages;
    }
    
    private Stream<InfoMessage> generateCodeEnvImageOlderThanBaseImage(AuthCtx authCtx,
                                                                       CodeEnvFacade codeEnvFacade,
                                                                       ImageCreationDateCache imageCreationDateCache) {
        try {
            // An IOException from this call is caught below and turns into a single fatal message
            // for this env only; the other envs are still checked.
            Set<ImageBuildConfig> imageBuildConfigs = containerExecInformation.computeImageBuildConfigs(authCtx, codeEnvFacade.getEnvDesc(), codeEnvFacade.getName());
            // partitioningBy always creates both the true and false keys, so the get calls below
            // never return null, even when the set is empty.
            Map<Boolean, List<ImageBuildConfig>> partitioned = imageBuildConfigs.stream()
                    .collect(Collectors.partitioningBy(c -> c.imageBuilderType == ImageBuilderUtils.ImageBuilderType.DOCKER));
            // Makes one warning per non-Docker config. The stream is lazy, so the link text is
            // built only when the caller consumes it.
            Stream<InfoMessage> result = partitioned.get(false)
                    .stream()
                    .map(config -> InfoMessage.warning(Codes.WARN_MISC_CODE_ENV_BUILD_CONFIG_NOT_SUPPORTED,
                                                       String.format("The %s Code Env is using image build configuration type not supported for sanity checks: %s",
                                                                     generateCodeEnvLink(codeEnvFacade),
                                                                     config.imageBuilderType)));
            
            // Collecting into a Set removes duplicates. Two Docker configs with the same base
            // image that are both stale produce one id.
            Set<String> baseImagesIdYoungerThanCodeEnvImageSet = partitioned.get(true).stream()
                    .map(config -> {
                        String baseImageId;
                        // A blank base image setting falls back to the default tag for the
                        // config's base image type.
                        if (StringUtils.isBlank(config.baseImage)) {
                            baseImageId = ContainerExecImagesHelper.getDefaultBaseImageTag(config.baseImageType).getFullTag();
                        } else {
                            baseImageId = config.baseImage;
                        }
                        Optional<Instant> baseImageCreationDate = imageCreationDateCache.getCreationDate(config, baseImageId);
                        Optional<Instant> codeEnvBaseCreationDate = imageCreationDateCache.getCreationDateForCodeEnvImage(codeEnvFacade, config.baseImageType, config);
                        // Nothing is flagged if either date is missing. Example: base image
                        // created at 10:00 and code env image at 09:00 gives isBefore true, so it
                        // is flagged; equal instants are not flagged.
                        boolean isBaseImageYoungerThanCodeEnvImage = baseImageCreationDate.isPresent() && codeEnvBaseCreationDate.isPresent() && codeEnvBaseCreationDate.get().isBefore(baseImageCreationDate.get());
                        // Null marks a config that is not stale; the filter below drops it.
                        return isBaseImageYoungerThanCodeEnvImage ? baseImageId : null;
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            // One warning per env lists all stale base image ids, joined by commas and
            // HTML-escaped, because the message text is HTML.
            if (!baseImagesIdYoungerThanCodeEnvImageSet.isEmpty()) {
                result = Stream.concat(result, Stream.of(InfoMessage.warning(Codes.WARN_MISC_CODE_ENV_IMAGE_OUT_OF_DATE,
                                                                             String.format("The %s Code Env is using image(s) older than the respective base images: %s",
                                                                             generateCodeEnvLink(codeEnvFacade),
                                                                             HtmlEscapers.htmlEscaper().escape(String.join(",", baseImagesIdYoungerThanCodeEnvImageSet))))));
            }
            return result;
        } catch (IOException e) {
            logger.warn("Sanity check failed", e);
            return Stream.of(createFatalMessage(e));
        }
    }
    
    private Stream<CodeEnvFacade> generateCodeEnvFacadesToBeChecked() {
        try {
            // Node types other than DESIGN and AUTOMATION produce no facades, so no messages. An
            // IOException from listing envs is wrapped and reaches the catch in runAnalysis.
            switch (installationInformation.getNodeType()) {
                case DESIGN:
                    return designNodeCodeEnvsService.listCodeEnvs().stream()
                            .map(this::buildDesignerNodeCodeEnvFacade);
                case AUTOMATION:
                    return automationNodeCodeEnvsService.listCodeEnvs().stream()
                            .flatMap(this::buildAutomationNodeCodeEnvFacades);
                default: return Stream.empty();
            }
        } catch (IOException e) {
            throw new InternalException(e);
        }
    }
    
    /**
     * The env description is not stored. Each call to getEnvDesc queries the design service again
     * and wraps any IOException.
     */
    private CodeEnvFacade buildDesignerNodeCodeEnvFacade(CodeEnvModel.CodeEnvListItem codeEnv) {
        return new CodeEnvFacade() {
            @Override
            @Nullable
            public String getVersion() {
                return null;
            }
            
            @Override
            public String getName() {
                return codeEnv.envName;
            }
            
            @Override
            public CodeEnvModel.EnvLang getEnvLang() {
                return codeEnv.envLang;
            }
            
            @Override
            public CodeEnvModel.AbstractEnvDesc getEnvDesc() {
                try {
                    return designNodeCodeEnvsService.getEnvDesc(codeEnv.envLang, codeEnv.envName);
                } catch (IOException e) {
                    throw new InternalException(e);
                }
            }
            
            @Override
            public ApplicationConfigurator.DSSNodeType getDSSNodeType() {
                return ApplicationConfigurator.DSSNodeType.DESIGN;
            }
        };
    }
    
    private Stream<CodeEnvFacade> buildAutomationNodeCodeEnvFacades(CodeEnvModel.CodeEnvListItem codeEnv) {
        try {
            CodeEnvModel.AutomationUIEnv<?> env = automationNodeCodeEnvsService.getEnvForUI(codeEnv.envLang, codeEnv.envName, false);
            // Single mode yields zero or one facade, depending on whether currentVersion is set.
            // Versioned mode yields one facade per entry in versions.
            switch (env.deploymentMode) {
                case AUTOMATION_SINGLE:
                    return Optional.ofNullable(env.currentVersion)
                            .map(pythonEnvVersion -> buildCodeEnvFacade(codeEnv, pythonEnvVersion))
                            .stream();
                case AUTOMATION_VERSIONED:
                    return env.versions.stream().map(pythonEnvVersion -> buildCodeEnvFacade(codeEnv, pythonEnvVersion));
                default:
                    return Stream.empty();
            }
        } catch (Exception e) {
            throw new InternalException(e);
        }
    }
    
    /**
     * Ties the facade to one version. A null versionId is passed to getEnvDesc as
     * Optional.empty().
     */
    private CodeEnvFacade buildCodeEnvFacade(CodeEnvModel.CodeEnvListItem codeEnv, CodeEnvModel.AbstractAutomationUIEnvVersion<?> envVersion) {
        return new CodeEnvFacade() {
            @Override
            @Nullable
            public String getVersion() {
                return envVersion.versionId;
            }
            
            @Override
            public String getName() {
                return codeEnv.envName;
            }
            
            @Override
            public CodeEnvModel.EnvLang getEnvLang() {
                return codeEnv.envLang;
            }
            
            @Override
            public CodeEnvModel.AbstractEnvDesc getEnvDesc() {
                try {
                    // The argument order is name then language, the reverse of the design
                    // service's getEnvDesc call.
                    return automationNodeCodeEnvsService.getEnvDesc(codeEnv.envName,
                                                                    codeEnv.envLang,
                                                                    Optional.ofNullable(envVersion.versionId));
                } catch (IOException e) {
                    throw new InternalException(e);
                }
            }
            
            @Override
            public ApplicationConfigurator.DSSNodeType getDSSNodeType() {
                return ApplicationConfigurator.DSSNodeType.AUTOMATION;
            }
        };
    }
    
    /**
     * Unchecked, so that IOException and ExecutionException can leave lambdas and the facade
     * methods. runAnalysis catches it and turns it into a fatal message.
     */
    private static class InternalException extends RuntimeException {
        InternalException(Throwable throwable) {
            super(throwable);
        }
    }
    
    private String generateCodeEnvLink(CodeEnvFacade codeEnvFacade) {
        // The URL is built from the facade's node type, language and name; the link text is the
        // env name, HTML-escaped by generateHtmlLink.
        return generateHtmlLink(HREF_CONTEXT.codeEnv(codeEnvFacade.getDSSNodeType(), codeEnvFacade.getEnvLang(), codeEnvFacade.getName()),
                                codeEnvFacade.getName());
    }
    
    private String generateHtmlLink(String url, String linkText) {
        return String.format("<a href=\"%s\">%s</a>", url, HtmlEscapers.htmlEscaper().escape(linkText));
    }
    
    /**
     * Not static, because it uses the enclosing detector's containerExecInformation and
     * dockerImageInformation.
     */
    private class ImageCreationDateCache {
        /**
         * Empty Optionals are stored too, since computeIfAbsent keeps any non-null result. An
         * image with no known date is therefore looked up only once per run.
         */
        Map<String, Optional<Instant>> imageIdToCreationDateMap = new HashMap<>();
        
        Optional<Instant> getCreationDateForCodeEnvImage(CodeEnvFacade codeEnvFacade, ImageBuildConfig.BaseImageType baseImageType, ImageBuildConfig buildConfig) {
            try {
                // If no tag is found for this env, version and base image type, the result is
                // empty and the comparison does not flag this config.
                return containerExecInformation.getImageTag(buildConfig, baseImageType, codeEnvFacade.getEnvLang(), codeEnvFacade.getName(), codeEnvFacade.getVersion())
                        .flatMap(imageId -> getCreationDate(buildConfig, imageId));
            } catch (IOException e) {
                throw new InternalException(e);
            }
        }
        
        Optional<Instant> getCreationDate(ImageBuildConfig buildConfig, String imageId) {
            // Only checked when assertions are enabled. Callers pass only configs from the Docker
            // side of the partition.
            assert buildConfig.imageBuilderType == ImageBuilderUtils.ImageBuilderType.DOCKER;
            // The key is the image id alone, so the same id reached through different build
            // configs shares one cached date.
            return imageIdToCreationDateMap.computeIfAbsent(imageId, key -> {
                try {
                    return dockerImageInformation.getCreationDate(imageId);
                } catch (ExecutionException e) {
                    throw new InternalException(e);
                }
            });
        }
    }
}
