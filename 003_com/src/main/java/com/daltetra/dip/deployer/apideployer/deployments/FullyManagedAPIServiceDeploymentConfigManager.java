/*
 * Holds the logic shared by fully managed deployments: subclasses supply the deployment and infra
 * through two abstract getters, and this class derives resource names, image name and tag, cloud
 * tags and environment variables from them. Names come from generateDefaultName, which appends a
 * millisecond timestamp, or from generateDefaultNameWithoutTimestamp, which gives the same result
 * for the same inputs. Image name and tag are checked against registry length limits, and on
 * failure the message states how many characters the user-controlled parts may use. Tag values and
 * environment variable values are expanded with the VariablesContext given at construction.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractFullyManagedAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractFullyManagedAPIDeploymentInfra;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.org.joda.time.Instant;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Wrapper around deployment and infra config for a FULLY_MANAGED deployment
 */
public abstract class FullyManagedAPIServiceDeploymentConfigManager extends AbstractAPIServiceDockerDeploymentConfigManager {

    public static final String DSS_VERSION_TAG_KEY = "dss_version";
    public static final String DSS_INSTANCE_ID_TAG_KEY = "dss_instance_id";
    public static final String SERVICE_ID_TAG_KEY = "dss_service_id";
    public static final String GENERATION_TAG_KEY = "dss_generation";
    public static final String DEPLOYMENT_ID_TAG_KEY = "dss_deployment_id";
    public static final String ENDPOINT_ID_TAG_KEY = "dss_endpoint_id";

    /**
     * The built-in tag keys that prepareTags writes.
     */
    public static final Set<String> DSS_TAG_KEYS = Sets.newHashSet(DSS_VERSION_TAG_KEY, DSS_INSTANCE_ID_TAG_KEY, SERVICE_ID_TAG_KEY, GENERATION_TAG_KEY, DEPLOYMENT_ID_TAG_KEY, ENDPOINT_ID_TAG_KEY);

    public static final String DEFAULT_DSS_RESOURCE_PREFIX = "dss";
    public static final String DEFAULT_DSS_RESOURCE_SEPARATOR = "-";
    private static final String REPOSITORY_IMAGE_TAG_FORMAT = "dss-%s-%s-%s-r-%s";

    private static final int IMAGE_NAME_MAX_LENGTH = 256;
    private static final int IMAGE_TAG_MAX_LENGTH = 128;
    /**
     * Accepts a single lowercase letter or digit, or a run that starts and ends with one and may
     * hold hyphens, underscores, dots and slashes in between.
     */
    private static final Pattern IMAGE_PREFIX_PATTERN = Pattern.compile("^([a-z0-9][a-z0-9-_./]*)?[a-z0-9]$");

    private final VariablesContext vc;

    protected abstract AbstractFullyManagedAPIDeployment getDeployment();

    protected abstract AbstractFullyManagedAPIDeploymentInfra getInfra();

    protected FullyManagedAPIServiceDeploymentConfigManager(VariablesContext vc) {
        this.vc = vc;
    }

    protected VariablesContext getVC() {
        return vc;
    }

    public String generateDeploymentConfigName(int maxLength, String prefix, String separator) {
        return generateDeploymentConfigName(maxLength, prefix, separator, DEFAULT_DSS_RESOURCE_SEPARATOR);
    }

    public String generateDeploymentConfigName(int maxLength, String prefix, String separator, String replacement) {
        return generateDefaultName(getDeployment().id, maxLength, prefix, separator, replacement);
    }

    /**
     * Generate a default name
     * Format {prefix}{name}{separator}{timestamp}
     * This name is guaranteed to be at most maxLength characters
     */
    public static String generateDefaultName(@NonNull String baseName, int maxLength, String prefix, String separator, String replacement) {
        // A non-blank prefix gets the separator appended; a blank one is used as is. Example with
        // maxLength 32, prefix "dss", separator "-" and a 13-digit timestamp: 32 - 4 - 13 - 1
        // leaves 14, so the id "My Deployment_1" becomes "my-deployment-1" and is cut to
        // "my-deployment-". maxLength must cover prefix, separator and timestamp, since a negative
        // room makes substring throw.
        if (StringUtils.isNotBlank(prefix)) {
            prefix = prefix + separator;
        }
        String now = Long.toString(Instant.now().getMillis());

        int availableChars = maxLength - prefix.length() - now.length() - separator.length();
        // Replacement happens before truncation, so a replacement longer than one character uses
        // up more of the available room.
        String name = baseName.replaceAll("[^A-Za-z0-9]", replacement).toLowerCase(Locale.ENGLISH);
        name = name.substring(0, Math.min(name.length(), availableChars));

        return String.format("%s%s%s%s", prefix, name, separator, now);
    }

    /**
     * Generate discernable yet non-unique name.
     * Useful in case the name needs to remain the same across endpoint regenerations / refreshes
     */
    public String generateDeploymentConfigNameWithoutTimestamp(int maxLength) {
        return generateDefaultNameWithoutTimestamp(getDeployment().id, maxLength);
    }

    public static String generateDefaultNameWithoutTimestamp(@NonNull String baseName, int maxLength) {
        // The prefix is always "dss-". With maxLength 61 the id "Sales Model" gives
        // "dss-sales-model", and only names longer than 57 characters after replacement are cut.
        String prefix = DEFAULT_DSS_RESOURCE_PREFIX + DEFAULT_DSS_RESOURCE_SEPARATOR;
        int availableChars = maxLength - prefix.length();
        String name = baseName.replaceAll("[^A-Za-z0-9]", "-").toLowerCase(Locale.ENGLISH);
        String substrToUse = name.substring(0, Math.min(name.length(), availableChars));
        return String.format("%s%s", prefix, substrToUse);
    }

    @Override
    public String getImageName() throws IllegalConfigurationException {
        String infraImagesNamePrefix = getInfra().imageBuildConfig.imagesNamePrefix;
        // Only a non-blank prefix is checked; a blank one goes straight through to the inherited
        // image name.
        if (StringUtils.isNotBlank(infraImagesNamePrefix) && !IMAGE_PREFIX_PATTERN.matcher(infraImagesNamePrefix).matches()) {
            throw ErrorContext.icef("The images prefix '%s' is not valid. It may contain lowercase letters, digits and separators. A separator is defined as a period, one or two underscores, or one or more hyphens. The image prefix may not start or end with a separator. Components can be separated using slashes.", infraImagesNamePrefix);
        }

        String imageName = super.getImageName();
        int totalChars = imageName.length();
        // Example: a 300-character name whose prefix and id add up to 230 has 70 fixed characters,
        // so the message asks for fewer than 256 - 70 = 186 characters in prefix and id together.
        // StringUtils.length counts a null prefix as 0.
        if (totalChars >= IMAGE_NAME_MAX_LENGTH) {
            int flexibleChars = StringUtils.length(infraImagesNamePrefix) + getDeployment().id.length();
            int charsToUpdate = getRemainingCharacters(totalChars, flexibleChars, IMAGE_NAME_MAX_LENGTH);
            throw ErrorContext.icef(
                    "The combination of the image prefix '%s' plus the deployment id '%s' is too long, you need to change them. There should be less than %s characters in total.",
                    ellipsesInMiddle(infraImagesNamePrefix, 40),
                    ellipsesInMiddle(getDeployment().id, 40), charsToUpdate);
        }

        return imageName;
    }

    @Override
    public String generateImageVersion() throws IllegalConfigurationException {
        // Joins the sanitized product version, the published service id, the active generation and
        // a file-friendly local timestamp taken at the time of the call.
        String imageVersion = String.format(
                REPOSITORY_IMAGE_TAG_FORMAT,
                APIServiceDeploymentHelper.getSanitizedDSSVersionForImages(),
                getDeployment().publishedServiceId,
                getDeployment().getActiveGeneration(),
                DKUDateUtils.isoFormatFileFriendlyLocalNow());

        // Sanitizing before the length check makes the limit apply to the tag that is actually
        // returned.
        String sanitizedImageVersion = sanitizeImageTag(imageVersion);

        int totalChars = sanitizedImageVersion.length();
        // Same budget rule as for the image name, with the service id and generation as the parts
        // the user can shorten, measured against the 128-character tag limit.
        if (totalChars >= IMAGE_TAG_MAX_LENGTH) {
            int flexibleChars = getDeployment().publishedServiceId.length() + getDeployment().getActiveGeneration().length();
            int charsToUpdate = getRemainingCharacters(totalChars, flexibleChars, IMAGE_TAG_MAX_LENGTH);
            throw ErrorContext.icef(
                    "The combination of the service id '%s' plus the generation name '%s' is too long, you need to change them. There should be less than %s characters in total.",
                    ellipsesInMiddle(getDeployment().publishedServiceId, 40),
                    ellipsesInMiddle(getDeployment().getActiveGeneration(), 40), charsToUpdate);
        }

        return sanitizedImageVersion;
    }

    /**
     * Calculate how many additional chars can be used without going above maxChars
     * There is more control over the dynamic data (the part that is coming from the user input) so we control it there
     * Eg. If the incompressible part of the string is 10 chars, we can only use (maxChars - 10) additional chars
     */
    private static int getRemainingCharacters(int totalChars, int flexibleChars, int maxChars) {
        int incompressibleChars = totalChars - flexibleChars;
        return maxChars - incompressibleChars;
    }

    private static @NonNull String ellipsesInMiddle(@Nullable String message, int maxLength) {
        String ellipsis = "…";
        if (message == null) {
            return "";
        }
        // With the maxLength of 40 that callers pass, halfLength is 19, so a string of 40 or more
        // characters becomes 19 + 1 + 19 = 39 characters; shorter strings are unchanged.
        if (message.length() >= maxLength) {
            int halfLength = (maxLength - ellipsis.length()) / 2;
            return message.substring(0, halfLength) + ellipsis + message.substring(message.length() - halfLength);
        }
        return message;
    }

    protected String sanitizeImageTag(String tag) {
        // Non-ASCII characters are dropped first, then any character other than letters, digits,
        // dot, hyphen and underscore becomes a hyphen; for example "a é/b" turns into "a--b".
        String sanitizedTag = tag.replaceAll("[^\\x00-\\x7F]", "");
        return sanitizedTag.replaceAll("[^a-zA-Z0-9.\\-_]", DEFAULT_DSS_RESOURCE_SEPARATOR);
    }

    /**
     * Built-in tags are put first and deployment tags after, so a user tag with a built-in key
     * overwrites the built-in value. A blank endpoint id or a missing generations mapping stops
     * with an error; generations are joined with commas, as in "v1,v2".
     */
    public @NonNull Map<String, String> prepareTags() {
        final Map<String, String> tagsMap = new HashMap<>();

        AbstractFullyManagedAPIDeployment deployment = getDeployment();

        // PREPARE DSS tags
        tagsMap.put(DSS_VERSION_TAG_KEY, DKUApp.getDSSVersion().product_version);
        tagsMap.put(DSS_INSTANCE_ID_TAG_KEY, DKUApp.getInstallId());
        tagsMap.put(SERVICE_ID_TAG_KEY, deployment.publishedServiceId);

        if (StringUtils.isBlank(deployment.endpointId)) {
            throw ErrorContext.ice("The 'Endpoint id' is not defined in the deployment settings.");
        }
        tagsMap.put(ENDPOINT_ID_TAG_KEY, deployment.endpointId);

        if (deployment.generationsMapping == null) {
            throw ErrorContext.iae("The deployment does not contain any version.");
        }

        String generations = deployment.generationsMapping.getEntries().stream().map(mappingEntry -> mappingEntry.generation).collect(Collectors.joining(","));
        tagsMap.put(GENERATION_TAG_KEY, generations);
        tagsMap.put(DEPLOYMENT_ID_TAG_KEY, deployment.id);

        for (SimpleKeyValue tag : deployment.getDeploymentTags(getInfra())) {
            tagsMap.put(tag.key, getVC().expand(tag.value));
        }

        return tagsMap;
    }

    public @NonNull List<SimpleKeyValue> getEnvironmentVariablesList() {
        // Each value is expanded through the VariablesContext, while keys are kept as written.
        return getInfra().environmentVars.stream().map(s -> new SimpleKeyValue(s.key, getVC().expand(s.value))).collect(Collectors.toList());
    }

    public @NonNull Map<String, String> getEnvironmentVariablesMap() {
        // Collectors.toMap throws IllegalStateException if two variables share a key.
        return getEnvironmentVariablesList()
                .stream().collect(Collectors.toMap(s -> s.key, s -> s.value));
    }
}
