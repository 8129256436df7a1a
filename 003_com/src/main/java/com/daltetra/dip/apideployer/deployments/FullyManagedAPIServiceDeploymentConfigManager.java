/*
 * Builds the names, image references, tags and environment variables for fully managed API
 * deployments. Subclasses supply the deployment and infrastructure through getDeployment and
 * getInfra, and every method here reads from those two. The VariablesContext given at construction
 * is the only state held here, and it expands tag values and environment variable values.
 * getImageName and generateImageVersion each assemble a string, check it against a length limit,
 * and throw IllegalConfigurationException with an estimated character budget when it is too long.
 * prepareTags writes six fixed keys first and then the deployment's own tags.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.apideployer.datamodel.config.AbstractFullyManagedAPIDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AbstractFullyManagedAPIDeploymentInfra;
import com.daltetra.dip.coremodel.SimpleKeyValue;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public abstract class FullyManagedAPIServiceDeploymentConfigManager extends AbstractAPIServiceDockerDeploymentConfigManager {

	public static final String DSS_VERSION_TAG_KEY = "dss_version";
	public static final String DSS_INSTANCE_ID_TAG_KEY = "dss_instance_id";
	public static final String SERVICE_ID_TAG_KEY = "dss_service_id";
	public static final String GENERATION_TAG_KEY = "dss_generation";
	public static final String DEPLOYMENT_ID_TAG_KEY = "dss_deployment_id";
	public static final String ENDPOINT_ID_TAG_KEY = "dss_endpoint_id";

	/**
	 * The six fixed keys that prepareTags writes, gathered in one set.
	 */
	public static final Set<String> DSS_TAG_KEYS = Sets.newHashSet(
			DSS_VERSION_TAG_KEY,
			DSS_INSTANCE_ID_TAG_KEY,
			SERVICE_ID_TAG_KEY,
			GENERATION_TAG_KEY,
			DEPLOYMENT_ID_TAG_KEY,
			ENDPOINT_ID_TAG_KEY
	);

	public static final String DEFAULT_DSS_RESOURCE_PREFIX = "dss";
	public static final String DEFAULT_DSS_RESOURCE_SEPARATOR = "-";

	private static final String REPOSITORY_IMAGE_TAG_FORMAT = "dss-%s-%s-%s-r-%s";
	private static final int IMAGE_NAME_MAX_LENGTH = 256;
	private static final int IMAGE_TAG_MAX_LENGTH = 128;

	/**
	 * Accepts either a single lowercase letter or digit, or a run that starts and ends with one
	 * and has only letters, digits, '-', '_', '.' or '/' in between; "repo/models" matches,
	 * "repo/" does not.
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

		// Uses "-" in place of each non-alphanumeric character of the deployment id.
		return generateDeploymentConfigName(maxLength, prefix, separator, "-");
	}

	public String generateDeploymentConfigName(int maxLength, String prefix, String separator, String replacement) {

		// The separator is appended only to a non-blank prefix, so a blank prefix adds nothing
		// before the name.
		if (StringUtils.isNotBlank(prefix)) {
			prefix += separator;
		}

		String now = Long.toString(Instant.now().getMillis());

		// The prefix length already includes its appended separator, and the second separator is
		// the one between the name and the timestamp. Example: maxLength 63, prefix "dss-" (4) and
		// a 13-digit timestamp leave 63 - 4 - 13 - 1 = 45 characters for the id. A negative budget
		// makes the substring below throw.
		int availableChars = maxLength - prefix.length() - now.length() - separator.length();

		// Characters are replaced before lowercasing, so "My_Model" becomes "my-model".
		String deploymentName = getDeployment().id.replaceAll("[^A-Za-z0-9]", replacement).toLowerCase(Locale.ENGLISH);

		deploymentName = deploymentName.substring(0, Math.min(deploymentName.length(), availableChars));

		return String.format("%s%s%s%s", prefix, deploymentName, separator, now);
	}

	@Override
	public String getImageName() throws IllegalConfigurationException {

		String infraImagesNamePrefix = getInfra().imagesNamePrefix;
		// A blank prefix skips this check and also the leading "prefix/" part of the name.
		if (StringUtils.isNotBlank(infraImagesNamePrefix) && !IMAGE_PREFIX_PATTERN.matcher(infraImagesNamePrefix).matches()) {
			throw ErrorContext.icef("The images prefix '%s' is not valid. It may contain lowercase letters, digits and separators. A separator is defined as a period, one or two underscores, or one or more hyphens. The image prefix may not start or end with a separator. Components can be separated using slashes.", infraImagesNamePrefix);
		}

		String imageName = (StringUtils.isBlank(infraImagesNamePrefix) ? "" : infraImagesNamePrefix + "/") + "apimodel-" + APIDeployerImageBuilderService.sanitizeDeploymentId(getDeployment().id);

		int totalChars = imageName.length();

		// The comparison is >=, so a name of exactly the maximum length is also rejected.
		if (totalChars >= IMAGE_NAME_MAX_LENGTH) {
			// The flexible part is the raw prefix and the raw deployment id, the parts the user
			// can change. Everything else in the name counts as fixed when the budget is worked
			// out.
			int flexibleChars = StringUtils.length(infraImagesNamePrefix) + getDeployment().id.length();
			int charsToUpdate = getRemainingCharacters(totalChars, flexibleChars, IMAGE_NAME_MAX_LENGTH);
			throw ErrorContext.icef("The combination of the image prefix '%s' plus the deployment id '%s' is too long, you need to change them. There should be less than %s characters in total.", ellipsesInMiddle(infraImagesNamePrefix, 40), ellipsesInMiddle(getDeployment().id, 40), charsToUpdate);
		} else {
			return imageName;
		}
	}

	@Override
	public String generateImageVersion() throws IllegalConfigurationException {

		// Produces "dss-<version>-<serviceId>-<generation>-r-<timestamp>". The timestamp makes
		// each call return a new tag.
		String imageVersion = String.format(REPOSITORY_IMAGE_TAG_FORMAT,
				APIServiceDeploymentHelper.getSanitizedDSSVersionForImages(),
				getDeployment().publishedServiceId,
				getDeployment().getActiveGeneration(),
				DKUDateUtils.isoFormatFileFriendlyLocalNow());

		// The tag is sanitized before it is measured, so the limit applies to the tag as it will
		// be used.
		String sanitizedImageVersion = sanitizeImageTag(imageVersion);

		int totalChars = sanitizedImageVersion.length();

		if (totalChars >= IMAGE_TAG_MAX_LENGTH) {
			int flexibleChars = getDeployment().publishedServiceId.length() + getDeployment().getActiveGeneration().length();
			int charsToUpdate = getRemainingCharacters(totalChars, flexibleChars, IMAGE_TAG_MAX_LENGTH);
			throw ErrorContext.icef("The combination of the service id '%s' plus the generation name '%s' is too long, you need to change them. There should be less than %s characters in total.", ellipsesInMiddle(getDeployment().publishedServiceId, 40), ellipsesInMiddle(getDeployment().getActiveGeneration(), 40), charsToUpdate);
		} else {
			return sanitizedImageVersion;
		}
	}

	/**
	 * Subtracts the fixed part of the string from the limit. Example: total 140 with 100 flexible
	 * characters leaves 40 fixed, so 128 - 40 = 88 characters may be shared by the flexible parts.
	 */
	private static int getRemainingCharacters(int totalChars, int flexibleChars, int maxChars) {
		int incompressibleChars = totalChars - flexibleChars;
		return  maxChars - incompressibleChars;
	}

	@Nonnull
	private static String ellipsesInMiddle(@Nullable String message, int maxLength) {

		String ellipsis = "\u2026";

		if (message == null) {
			return "";
		}

		if (message.length() >= maxLength) {
			int halfLength = (maxLength - ellipsis.length()) / 2;
			return message.substring(0, halfLength) + ellipsis + message.substring(message.length() - halfLength);
		} else {
			return message;
		}
	}

	protected String sanitizeImageTag(String tag) {

		// Non-ASCII characters are dropped rather than replaced. The next step then turns every
		// character outside letters, digits, '.', '-' and '_' into '-', so "a:b é" becomes "a:b "
		// and then "a-b-".
		String sanitizedTag = tag.replaceAll("[^\\x00-\\x7F]", "");

		return sanitizedTag.replaceAll("[^a-zA-Z0-9.\\-_]", "-");
	}

	/**
	 * The fixed keys are put first and the deployment tags last, so a deployment tag whose key is
	 * one of the fixed keys replaces the fixed value. A blank endpoint id or a missing generations
	 * mapping makes the method throw before any deployment tags are read.
	 */
	public Map<String, String> prepareTags() {

		Map<String, String> tagsMap = new HashMap<>();

		AbstractFullyManagedAPIDeployment deployment = getDeployment();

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

		// Generations are joined with commas in entry order, so entries "v1" and "v2" give
		// "v1,v2", and an empty mapping gives "".
		String generations = deployment.generationsMapping.getEntries().stream().map(mappingEntry -> mappingEntry.generation).collect(Collectors.joining(","));
		tagsMap.put(GENERATION_TAG_KEY, generations);

		tagsMap.put(DEPLOYMENT_ID_TAG_KEY, deployment.id);

		for (SimpleKeyValue tag : deployment.getDeploymentTags(getInfra())) {
			// Only the values are expanded through the variables context; the keys are kept as
			// written.
			tagsMap.put(tag.key, getVC().expand(tag.value));
		}

		return tagsMap;
	}

	public List<SimpleKeyValue> getEnvironmentVariables() {
		// Each call builds a new list, expanding each value and keeping each key.
		return getInfra().environmentVars.stream().map(s -> new SimpleKeyValue(s.key, getVC().expand(s.value))).collect(Collectors.toList());
	}
}
