/*
 * Resolves, records and builds the container images that run code environments, and the CDE
 * images. Each code env version keeps a JSON record in its descriptor directory that maps a
 * build-config-and-image-name key to the last tag built: setLastBuiltImageForEnv writes it, and
 * the lookup methods read it. Image names and tags come from the base image, instance id, product
 * version and env name, shaped by a tagging-format property. When a tag is missing and automatic
 * rebuild is on, a build is started in the backend, or over the ticket-based intercom client from
 * other processes, and the record is read again. Base and CDE image records are read from files
 * under the run directory, and withRepositoryURL and withBuildImageRepositoryURL put a registry
 * URL in front of a tag.
 */
package com.daltetra.dip.containers.images;

import static com.daltetra.dip.code.CodeEnvCodes.ERR_CODEENV_CONTAINER_EXEC_NOT_FOUND;
import static com.daltetra.dip.code.CodeEnvCodes.ERR_CODEENV_CONTAINER_IMAGE_TAG_NOT_FOUND;
import static com.daltetra.dip.code.CodeEnvCodes.ERR_CODEENV_MISSING_ENV;
import static com.daltetra.dip.code.CodeEnvCodes.ERR_CODEENV_MISSING_ENV_VERSION;
import static com.daltetra.dip.containers.exec.ContainerExecCodes.ERR_CDE_PLUGINS_CONTAINER_IMAGE_BUILD_FAILED;
import static com.daltetra.dip.imagerebuild.ImageBuildSettings.isAutomaticRebuildEnabled;
import static com.daltetra.dip.imagerebuild.ImageBuildSettings.isAutomaticRebuildEnabledForCde;
import static com.daltetra.dip.imagerebuild.ImageBuildSettings.isCodeEnvExcludedFromAutomaticRebuild;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicationConfigurator.DSSNodeType;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.AutomationNodeManagedEnvUtils;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.EnvImageRebuildResult;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.code.DesignNodeCodeEnvsAccessService;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.ContainerExecUtils.ContainerRuntimeBaseConfig;
import com.daltetra.dip.containers.images.BaseImageBuilder.BaseImageBuildOptions;
import com.daltetra.dip.containers.images.BaseImageBuilder.BaseImageBuildOptions.BuildOptionStatus;
import com.daltetra.dip.containers.images.ImageBuildConfig.BaseImageType;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils.ImageBuilderType;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobRunCodes;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus.DetailedActivityState;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.IStateLabelAggregator;
import com.daltetra.dip.imagerebuild.ImageBuildOrchestrator;
import com.daltetra.dip.logging.MainLoggingConfigurator.ProcessType;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.codec.binary.Hex;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.api.util.Strings;
import org.jspecify.annotations.Nullable;

public class ContainerExecImagesHelper {
	/**
	 * Upper bound on the generated tag part (imageVersion), checked in getNewImageTagToBuild; a
	 * longer tag makes that method throw IllegalArgumentException instead of returning.
	 */
	public static final int MAX_TAG_LENGTH = 128;
	/**
	 * Default length at which the code env name is cut inside a tag, used when the property named
	 * by DKU_CONTAINER_EXEC_IMAGE_TAGGING_MAX_CODE_ENV_NAME_LENGTH is unset; only the
	 * CODE_ENV_AND_IMAGE_VERSION format applies it.
	 */
	public static final int MAX_CODE_ENV_NAME_LENGTH = 50;

	/**
	 * After trimming, the property value must equal a ContainerExecImageTagFormat constant name;
	 * any other value falls back to IMAGE_VERSION_ONLY in getTaggingFormat.
	 */
	public static final String DKU_CONTAINER_EXEC_IMAGE_TAGGING_FORMAT = "dku.container.exec.image.tagging.format";

	public static final String DKU_CONTAINER_EXEC_IMAGE_TAGGING_MAX_CODE_ENV_NAME_LENGTH = "dku.container.exec.image.tagging.code-env-name-tag.max-length";

	/**
	 * In-memory form of one code env version's ENV_IMAGE_FILE. The map goes from getImageKey keys
	 * to the last tag built for that pair, so one version can hold tags for several build configs
	 * and base images at once.
	 */
	private static class LastBuiltEnvImages {
		Map<String, String> versionPerBaseImage = new HashMap<>();
	}

	/**
	 * File name written inside each code env version's descriptor directory;
	 * unregisterImagesForEnv removes it from every version directory of the env.
	 */
	public static final String ENV_IMAGE_FILE = "container-exec.json";

	/**
	 * Lenient lookup used on read paths: a missing descriptor directory is only logged and yields
	 * null, so callers treat it the same as a version with no recorded image.
	 */
	private static File getImageVersionFileOrNull(EnvLang lang, String envName, String envVersion) {
		File descDir = CodeEnvResolutionService.getEnvDescDir(envName, lang, envVersion);
		if (descDir != null && descDir.isDirectory()) {
			return new File(descDir, ENV_IMAGE_FILE);
		} else {
			logger.warn("Can't find directory for env " + lang + " " + envName + " version= " + envVersion + ".");
			return null;
		}
	}

	/**
	 * Strict counterpart of getImageVersionFileOrNull, used by the write path; it returns the path
	 * even when the file itself does not exist yet.
	 */
	private static File getImageVersionFile(EnvLang lang, String envName, String envVersion) throws IOException {
		File descDir = CodeEnvResolutionService.getEnvDescDir(envName, lang, envVersion);
		if (descDir == null || !descDir.isDirectory()) {
			// The error code separates a missing env (no version given) from a missing specific
			// version.
			throw new CodedIOException(envVersion == null ? ERR_CODEENV_MISSING_ENV
					: ERR_CODEENV_MISSING_ENV_VERSION,
					"Can't find directory for env " + lang + " " + envName + " version= " + envVersion
							+ ". Maybe you need to rebuild the env.");
		}
		return new File(descDir, ENV_IMAGE_FILE);
	}

	/**
	 * For a prefix "p" and an image "img" the key is "p|img". Writes and reads must build the key
	 * from the same config and image name, or a stored tag is not found.
	 */
	private static String getImageKey(ImageBuildConfig buildConfig, String imageName) {
		return buildConfig.getContainerExecImageKeyPrefix() + "|" + imageName;
	}

	/**
	 * Read-modify-write of the record: it loads the existing entries or starts empty, replaces
	 * only this config and image name's entry, then rewrites the whole file, so tags of other
	 * configs survive. Static synchronized methods share the class lock, so two writers in this
	 * JVM cannot lose each other's entry. A missing descriptor directory makes it throw
	 * CodedIOException.
	 */
	public static synchronized void setLastBuiltImageForEnv(EnvLang lang, String envName, String envVersion,
			ImageBuildConfig buildConfig, String imageName, String tag) throws IOException {
		File imageFile = getImageVersionFile(lang, envName, envVersion);
		LastBuiltEnvImages lastBuiltEnvImages;
		if (imageFile.isFile()) {
			lastBuiltEnvImages = JSON.parseFile(imageFile, LastBuiltEnvImages.class);
		} else {
			lastBuiltEnvImages = new LastBuiltEnvImages();
		}
		lastBuiltEnvImages.versionPerBaseImage.put(getImageKey(buildConfig, imageName), tag);
		JSON.prettyToFile(lastBuiltEnvImages, imageFile);
	}

	public static synchronized void unregisterImagesForEnv(EnvLang lang, String envName)
			throws IOException {
		for (File f : CodeEnvResolutionService.getEnvDescDirs(envName, lang)) {
			f = new File(f, ENV_IMAGE_FILE);
			// A failed delete is only logged, so the loop goes on with the remaining versions and
			// the method does not throw for it.
			if (f.isFile() && !f.delete()) {
				logger.error("Could not delete image tag: " + f.getCanonicalPath());
			}
		}
	}

	/**
	 * True when getImageTagToUseOrNull finds a tag. For CDE and CDE_PLUGINS base types, and for
	 * the no-env and __BUILTIN_ENV__ cases, that method never returns null, so the answer there is
	 * true. An IOException while resolving the build config or reading the record counts as not
	 * built.
	 */
	public static boolean builtForContainerConf(ContainerExecRuntimeConfig config, String envName, EnvLang envLang,
			String envVersion) {
		try {
			ContainerExecImageBuildConfig buildConfig = ContainerExecUtils
					.getImageBuildConfigForContainerExecConfig(config);
			if (ContainerExecImagesHelper.getImageTagToUseOrNull(buildConfig, buildConfig.baseImage,
					buildConfig.baseImageType, envLang, envName, envVersion) == null) {
				return false;
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/* Get image tag for a given code env version */
	public static String getImageVersionToUse(EnvLang lang, String envName, String envVersion,
			ImageBuildConfig buildConfig, String imageName) throws IOException {
		// Turns each null case of getImageVersionToUseOrNull (missing directory, missing file or
		// missing key) into ERR_CODEENV_CONTAINER_IMAGE_TAG_NOT_FOUND.
		String imageVersion = getImageVersionToUseOrNull(lang, envName, envVersion, buildConfig, imageName);
		if (imageVersion == null) {
			throw new CodedIOException(ERR_CODEENV_CONTAINER_IMAGE_TAG_NOT_FOUND,
					"No recorded image tag for env " + lang + " " + envName + " version= " + envVersion
							+ ". Maybe you need to build Docker image");
		}
		return imageVersion;
	}

	public static String getImageVersionToUseOrNull(EnvLang lang, String envName, String envVersion,
			ImageBuildConfig buildConfig, String imageName) throws IOException {
		// Null both when the record file is absent and when it has no entry for this key; a
		// malformed file still throws from JSON.parseFile.
		File imageFile = getImageVersionFileOrNull(lang, envName, envVersion);
		if (imageFile != null && imageFile.isFile()) {
			LastBuiltEnvImages lastBuiltEnvImages = JSON.parseFile(imageFile, LastBuiltEnvImages.class);
			return lastBuiltEnvImages.versionPerBaseImage.get(getImageKey(buildConfig, imageName));
		} else {
			return null;
		}
	}

	/*
	 * Get image:tag to use, raises an error if no image must be used (e.g. built
	 * env has no image)
	 */
	public static ImageTagRef getImageTagToUse(ImageBuildConfig buildConfig, String requestedBaseImageTag,
			ImageBuildConfig.BaseImageType baseImageType, EnvLang envLang, String envName, String envVersion)
			throws IOException {
		// Picks among three sources. CDE and CDE_PLUGINS types go to getCDEImageTag and ignore the
		// env. A real env uses the per-version record and throws when no tag is recorded. A null
		// lang, a null name or the __BUILTIN_ENV__ name uses the base image itself.
		logger.infoV("Finding out which image to use for requestedBase=%s envLang=%s envName=%s envVersion=%s",
				requestedBaseImageTag, envLang, envName, envVersion);
		if (baseImageType == ImageBuildConfig.BaseImageType.CDE
				|| baseImageType == ImageBuildConfig.BaseImageType.CDE_PLUGINS) {
			return getCDEImageTag(requestedBaseImageTag);
		} else if (envLang != null && envName != null && !"__BUILTIN_ENV__".equals(envName)) {
			ImageTagRef tagName = getExistingImageTag(buildConfig, requestedBaseImageTag, baseImageType, envLang,
					envName, envVersion);
			logger.infoV("Will use %s", tagName.getFullTag());
			return tagName;
		} else {
			logger.infoV("No env, using base");
			return getBaseImageTag(requestedBaseImageTag, baseImageType);
		}
	}

	/**
	 * Rebuild is allowed only with non-null settings that have cdePluginSupport on and the CDE
	 * rebuild switch on. This null check is what lets the fallback after a failed rebuild read
	 * containerSettings.cdeBaseImage.
	 */
	private static boolean shouldAutoRebuildMissingCDEPluginImage(ContainerSettings containerSettings) {
		return containerSettings != null && containerSettings.cdePluginSupport
				&& isAutomaticRebuildEnabledForCde();
	}

	/**
	 * Null when cde-images.json has no plugins entry, no pushed description, or one recorded for
	 * another product_version.
	 */
	private static String getCDEPluginPushedTagOrNull() {
		return ContainerExecImagesHelper.getCDEImages().getPluginPushedTag();
	}

	/**
	 * Prefers a pushed plugins image. Otherwise it either falls back to the base CDE image or runs
	 * one synchronous build and reads the record again. Build errors are logged and never thrown,
	 * including the UnsupportedOperationException raised outside the JEK process type, so the
	 * caller always gets an image reference.
	 */
	public static ImageTagRef getCDEImageTagOrRebuild(ContainerSettings containerSettings) {
		logger.infoV("Resolving CDE plugins image");
		String pluginTag = getCDEPluginPushedTagOrNull();
		if (pluginTag != null) {
			logger.infoV("Using existing CDE plugins image tag %s", pluginTag);
			return new ImageTagRef(pluginTag);
		}
		if (!shouldAutoRebuildMissingCDEPluginImage(containerSettings)) {
			logger.info("No CDE plugins image available, automatic rebuild is disabled or CDE plugin support is off, falling back to base CDE image");
			return getCDEImageTag(containerSettings != null ? containerSettings.cdeBaseImage : null);
		}
		logger.info("No CDE plugins image available, triggering automatic rebuild");
		try {
			FutureResponse<InfoMessages> buildResponse = requestAndWaitForCDEPluginsImageBuild();
			ImageBuildOrchestrator.logBuildResult(buildResponse, buildResponse.result);
		} catch (Exception e) {
			logger.warn("Automatic build of CDE plugins image failed", e);
		}
		// The tag is read again from cde-images.json rather than from the build response, so the
		// build must have recorded a pushed tag for the current product_version for this to
		// succeed.
		pluginTag = getCDEPluginPushedTagOrNull();
		if (pluginTag == null) {
			logger.warn(
					"CDE plugins image still not found after automatic rebuild, falling back to base CDE image");
			// The warning is attached to the running job activity only when there is one; callers
			// outside a job get just the log line.
			JobActivity ja = JobContext.getCurrentActivityObj();
			if (ja != null) {
				ja.getStatus().messages.withWarning(ERR_CDE_PLUGINS_CONTAINER_IMAGE_BUILD_FAILED,
						"Containerized visual recipes image with plugins, java drivers and libs not found after rebuild attempt, falling back to the base image. Rebuild the image manually.");
			}
			return getCDEImageTag(containerSettings.cdeBaseImage);
		}
		logger.infoV("Using rebuilt CDE plugins image tag %s", pluginTag);
		return new ImageTagRef(pluginTag);
	}

	/*
	 * Checks if there is an image:tag to use
	 */
	public static ImageTagRef getImageTagToUseOrNull(ImageBuildConfig buildConfig, String requestedBaseImageTag,
			ImageBuildConfig.BaseImageType baseImageType, EnvLang envLang, String envName, String envVersion)
			throws IOException {
		// Same branching as getImageTagToUse, but a missing record yields null instead of an
		// exception, and so does a record whose tag is blank.
		logger.infoV("Checking if there is an image to use for requestedBase=%s envLang=%s envName=%s envVersion=%s",
				requestedBaseImageTag, envLang, envName, envVersion);
		if (baseImageType == ImageBuildConfig.BaseImageType.CDE
				|| baseImageType == ImageBuildConfig.BaseImageType.CDE_PLUGINS) {
			return getCDEImageTag(requestedBaseImageTag);
		} else if (envLang != null && envName != null && !"__BUILTIN_ENV__".equals(envName)) {
			ImageTagRef tagName = getExistingImageTagOrNull(buildConfig, requestedBaseImageTag, baseImageType, envLang,
					envName, envVersion);
			if (tagName != null && !StringUtils.isBlank(tagName.tag)) {
				logger.infoV("Will use %s", tagName.getFullTag());
				return tagName;
			} else {
				logger.infoV("No image version for %s", envName);
				return null;
			}
		} else {
			logger.infoV("No env, using base");
			return getBaseImageTag(requestedBaseImageTag, baseImageType);
		}
	}

	public static ImageTagRef getImageTagOrRebuild(AuthCtx authCtx, ImageBuildConfig buildConfig,
			String requestedBaseImageTag, ImageBuildConfig.BaseImageType baseImageType, EnvLang envLang, String envName,
			String envVersion) throws IOException {
		return getImageTagOrRebuild(authCtx, buildConfig, requestedBaseImageTag,
				baseImageType, envLang,
				envName, envVersion, null);
	}

	/**
	 * Looks the tag up and, when it is missing, runs one guarded automatic build and looks it up
	 * again; a tag found by the first lookup is returned without any build. Each failure becomes a
	 * CodedIOException with a missing-env or missing-version code: rebuild disabled or env
	 * excluded, config not among the env's configured ones, build error, or still no tag
	 * afterwards.
	 */
	public static ImageTagRef getImageTagOrRebuild(AuthCtx authCtx, ImageBuildConfig buildConfig,
			String requestedBaseImageTag, ImageBuildConfig.BaseImageType baseImageType, EnvLang envLang, String envName,
			String envVersion, @Nullable IStateLabelAggregator stateLabelAggregator) throws IOException {
		ImageTagRef imageTag = getImageTagToUseOrNull(buildConfig, requestedBaseImageTag, baseImageType,
				envLang, envName, envVersion);
		if (imageTag == null) {
			if (!isAutomaticRebuildEnabled()
					|| isCodeEnvExcludedFromAutomaticRebuild(envName)) {
				throw new CodedIOException(
						envVersion == null ? ERR_CODEENV_MISSING_ENV : ERR_CODEENV_MISSING_ENV_VERSION,
						"Automatic image rebuild disabled for env " + envLang + " " + envName
								+ " version= " + envVersion + ". Image must be rebuilt manually.");
			}

			// Checked before starting, so no build is requested for a container config that the
			// env's own settings would not produce an image for.
			ensureBuildConfigIsParameterized(authCtx, buildConfig, envLang, envName, envVersion);

			try {
				requestAndWaitBuildCodeEnvImage(authCtx, envLang, envName, envVersion,
						stateLabelAggregator);
			} catch (Exception e) {
				throw new CodedIOException(
						envVersion == null ? ERR_CODEENV_MISSING_ENV : ERR_CODEENV_MISSING_ENV_VERSION,
						"Error occurred during build for " + envName + " version= " + envVersion
								+ ". Try rebuilding manually.", e);
			}

			// The second lookup reads the record file again; a successful build is expected to
			// have written the new tag there through setLastBuiltImageForEnv.
			imageTag = getImageTagToUseOrNull(buildConfig, requestedBaseImageTag, baseImageType,
					envLang, envName, envVersion);
			if (imageTag == null) {
				throw new CodedIOException(
						envVersion == null ? ERR_CODEENV_MISSING_ENV : ERR_CODEENV_MISSING_ENV_VERSION,
						"Code env image tag still not found for " + envName
								+ " version= " + envVersion
								+ " after latest build attempt. Try rebuilding manually.");
			}
		}
		return imageTag;
	}

	/**
	 * Get the environment descriptor. Supports design and automation nodes.
	 */
	private static AbstractEnvDesc getEnvDesc(EnvLang envLang, String envName, String envVersion) throws IOException {
		// On a design node the version argument is ignored and the current descriptor is read. On
		// an automation node the given bundle id or version is first resolved to an actual
		// version. Any other node type throws UnsupportedOperationException.
		DSSNodeType nodeType = ApplicationConfigurator.getNodeType();
		final AbstractEnvDesc envDesc;

		if (nodeType == DSSNodeType.DESIGN) {
			DesignNodeCodeEnvsAccessService designNodeCodeEnvsService = SpringUtils
					.getBean(DesignNodeCodeEnvsAccessService.class);
			envDesc = designNodeCodeEnvsService.getEnvDesc(envLang, envName);
		} else if (nodeType == DSSNodeType.AUTOMATION) {
			String resolvedVersion = AutomationNodeManagedEnvUtils
					.getActualVersionFromBundleIdOrVersion(envLang, envName, envVersion);
			logger.info(
					"Code env version " + envVersion + " resolved to " + resolvedVersion + " for " + envName);
			envDesc = AutomationNodeManagedEnvUtils.getEnvDesc(envLang, envName, Optional.of(resolvedVersion));
		} else {
			throw new UnsupportedOperationException("Unsupported node type for code env rebuild: " + nodeType);
		}
		return envDesc;
	}
	
	/**
	 * Verifies that the build config for the given code env parameters matches an existing code env
	 * definition with the appropriate runtime configuration parameters.
	 *
	 * @throws CodedIOException If the input build config does not match any existing code env definition,
	 * 			which means it is not a currently supported runtime.
	 */
	private static void ensureBuildConfigIsParameterized(AuthCtx authCtx, ImageBuildConfig buildConfig,
			EnvLang envLang, String envName, String envVersion) throws IOException {
		// Recomputes the set of image build configs the env would be built for and requires one
		// whose name equals buildConfig.name. Other fields are not compared, and the messages
		// collected in the new InfoMessages during that computation are discarded.
		AbstractEnvDesc envDesc = getEnvDesc(envLang, envName, envVersion);

		Set<ImageBuildConfig> configuredImageBuildConfigs = ContainerExecImagesBuilder
				.computeImageBuildBaseConfigs(authCtx,
				envDesc, envName, new InfoMessages());
		boolean isBuildConfigParameterized = configuredImageBuildConfigs.stream()
				// Only use the "name" field for code env image configuration comparison
				.anyMatch(configuredBuildConfig -> StringUtils
						.equals(configuredBuildConfig.name, buildConfig.name));
		if (!isBuildConfigParameterized) {
			String errorMessage;
			if (envVersion != null) {
				errorMessage = String.format("Code environment %s \"%s\" (version=%s) has not been built for the selected runtime container configuration.", envLang, envName, envVersion);
			}
			else {
				errorMessage = String.format("Code environment %s \"%s\" has not been built for the selected runtime container configuration.", envLang, envName);
			}
			throw new CodedIOException(
					ERR_CODEENV_CONTAINER_EXEC_NOT_FOUND,
					errorMessage);
		}
	}

	/**
	 * The same label is used for the state aggregator, the future progress stack and the job
	 * activity message.
	 */
	private static final String CODE_ENV_IMAGE_BUILD_WAITING_STATE = "Building code env image (one-time setup)";

	/**
	 * Announces the wait on up to three channels (the optional state aggregator, future progress
	 * and the current job activity), starts the build, blocks until it ends and logs its result.
	 * The finally block closes the progress state first and then the aggregator chunk, even when
	 * the request or the wait throws. A failure to close the chunk is only logged, so it cannot
	 * replace the build's own exception.
	 */
	private static void requestAndWaitBuildCodeEnvImage(AuthCtx authCtx, EnvLang envLang, String envName,
			String envVersion, @Nullable IStateLabelAggregator stateLabelAggregator) throws Exception {
		Closeable waitingState = null;
		if (stateLabelAggregator != null) {
			waitingState = stateLabelAggregator.startWaitingOn(CODE_ENV_IMAGE_BUILD_WAITING_STATE);
		}

		AutocloseableFutureProgressState futureState = FutureProgress
				.pushAutoCloseableState(CODE_ENV_IMAGE_BUILD_WAITING_STATE);
		JobActivity ja = JobContext.getCurrentActivityObj();
		if (ja != null) {
			ja.setStatusMessage(DetailedActivityState.WAITING_RESOURCES,
					JobRunCodes.WARN_ACTIVITY_WAITING_CONTAINERIZED_EXECUTION_IMAGE_BUILDING,
					CODE_ENV_IMAGE_BUILD_WAITING_STATE);
		}
		try {
			FutureResponse<EnvImageRebuildResult> buildCodeEnv = requestBuildCodeEnvImage(authCtx, envLang,
					envName, envVersion);
			buildCodeEnv = waitForCodeEnvImageBuild(buildCodeEnv);

			// Log the build messages for the user
			InfoMessages messages = null;
			// A finished response can lack a result, so messages may be null when passed to
			// logBuildResult.
			if (buildCodeEnv.result != null) {
				messages = buildCodeEnv.result.messages;
			}
			ImageBuildOrchestrator.logBuildResult(buildCodeEnv, messages);
		} finally {
			futureState.close();
			if (waitingState != null) {
				try {
					waitingState.close();
				} catch (IOException e) {
					logger.warn("Unable to clear state label chunk for code env image build", e);
				}
			}
		}
	}

	/**
	 * A response that already has its result is returned as is. In the backend process the wait
	 * goes through FutureService in the same JVM. Any other process asks the local backend over
	 * the ticket-authenticated intercom client, after logging whatever log lines came with the
	 * initial response.
	 */
	private static FutureResponse<CodeEnvModel.EnvImageRebuildResult> waitForCodeEnvImageBuild(FutureResponse<CodeEnvModel.EnvImageRebuildResult> initialFutureResponse) throws Exception {
		if (initialFutureResponse.hasResult) {
			return initialFutureResponse;
		}
		if (DKUApp.getProcessType() == ProcessType.BACKEND) {
			final FutureService futureService = SpringUtils.getBean(FutureService.class);
			return futureService.waitForFinalResponse(initialFutureResponse);
		} else {
			APITicketService.Ticket ticket = SpringUtils.getBean(APITicketService.class).getSingleTicket();
			try (TicketBasedIntercomAPIClient apiClient = TicketBasedIntercomAPIClient
					.forLocalHost(ticket.getSecret())) {
				if (initialFutureResponse.log != null) {
					logger.info(String.join("\n", initialFutureResponse.log.getLines()));
				}

				// The anonymous TypeToken keeps the generic type, so the final response is
				// deserialized as a FutureResponse of EnvImageRebuildResult.
				return apiClient.waitCompletion(initialFutureResponse,
						new TypeToken<FutureResponse<EnvImageRebuildResult>>() {
						}, null, null);
			}
		}
	}

	/**
	 * Starts an automatic image build for the env and returns its first response without waiting.
	 * The backend calls the design or automation service directly; other processes post the same
	 * request to the local backend's intercom endpoints. Both paths resolve the automation version
	 * with the same helper, and the design path sends no version at all.
	 */
	private static FutureResponse<EnvImageRebuildResult> requestBuildCodeEnvImage(AuthCtx authCtx, EnvLang envLang, String envName,
			String envVersion) throws Exception {
		final DSSNodeType nodeType = ApplicationConfigurator.getNodeType();
		if (DKUApp.getProcessType() == ProcessType.BACKEND) {
			if (nodeType == DSSNodeType.DESIGN) {
				final DesignNodeCodeEnvsService designNodeCodeEnvsService = SpringUtils
						.getBean(DesignNodeCodeEnvsService.class);
				return designNodeCodeEnvsService.automaticStartBuildImage(authCtx, envLang, envName, null, true);
			} else if (nodeType == DSSNodeType.AUTOMATION) {
				final String resolvedVersion = AutomationNodeManagedEnvUtils
						.getActualVersionFromBundleIdOrVersion(envLang, envName, envVersion);
				logger.info(
						"Code env version " + envVersion + " resolved to " + resolvedVersion + " for " + envName);
				AutomationNodeCodeEnvsService automationNodeCodeEnvsService = SpringUtils
						.getBean(AutomationNodeCodeEnvsService.class);
				return automationNodeCodeEnvsService.automaticStartBuildImage(authCtx, envLang, envName,
						resolvedVersion, true);
			} else {
				throw new UnsupportedOperationException("Unsupported node type for code env rebuild: " + nodeType);
			}
		} else {
			APITicketService.Ticket ticket = SpringUtils.getBean(APITicketService.class).getSingleTicket();
			try (TicketBasedIntercomAPIClient apiClient = TicketBasedIntercomAPIClient
					.forLocalHost(ticket.getSecret())) {
				if (nodeType == DSSNodeType.DESIGN) {
					return apiClient.postFormToJSON("/dip/api/tintercom/image-build/code-envs/design/build",
							new TypeToken<FutureResponse<EnvImageRebuildResult>>() {
							},
							"envLang", envLang.getLanguageInfo(), "envName", envName);
				} else if (nodeType == DSSNodeType.AUTOMATION) {
					final String resolvedVersion = AutomationNodeManagedEnvUtils
							.getActualVersionFromBundleIdOrVersion(envLang, envName, envVersion);
					logger.info(
							"Code env version " + envVersion + " resolved to " + resolvedVersion + " for " + envName);
					return apiClient.postFormToJSON("/dip/api/tintercom/image-build/code-envs/automation/build",
							new TypeToken<FutureResponse<EnvImageRebuildResult>>() {
							},
							"envLang", envLang.getLanguageInfo(), "envName", envName, "envVersion",
							resolvedVersion);
				} else {
					throw new UnsupportedOperationException("Unsupported node type for code env rebuild: " + nodeType);
				}
			}
		}
	}

	/**
	 * Useful only in the JEK process type, since requestBuildCDEImage and waitForCDEImageBuild
	 * throw UnsupportedOperationException in every other one. Unlike the code env flow, no future
	 * progress state or state label is pushed here.
	 */
	private static FutureResponse<InfoMessages> requestAndWaitForCDEPluginsImageBuild()
			throws Exception {
		JobActivity ja = JobContext.getCurrentActivityObj();
		if (ja != null) {
			ja.setStatusMessage(DetailedActivityState.WAITING_RESOURCES,
					JobRunCodes.WARN_ACTIVITY_WAITING_CONTAINERIZED_EXECUTION_IMAGE_BUILDING,
					"Building CDE image (one-time setup)");
		}
		APITicketService.Ticket apiTicket = SpringUtils.getBean(APITicketService.class).getSingleTicket();
		FutureResponse<InfoMessages> buildResult = requestBuildCDEImage(apiTicket);
		return waitForCDEImageBuild(apiTicket, buildResult);
	}

	/**
	 * A response that already has its result is returned without opening a client; otherwise a
	 * fresh intercom client polls the local backend until completion.
	 */
	private static FutureResponse<InfoMessages> waitForCDEImageBuild(APITicketService.Ticket ticket,
			FutureResponse<InfoMessages> initialFutureResponse) throws Exception {
		if (initialFutureResponse.hasResult) {
			return initialFutureResponse;
		} else if (DKUApp.getProcessType() == ProcessType.JEK) {
			if (initialFutureResponse.log != null) {
				logger.info(String.join("\n", initialFutureResponse.log.getLines()));
			}
			try (TicketBasedIntercomAPIClient apiClient = TicketBasedIntercomAPIClient
					.forLocalHost(ticket.getSecret())) {
				return apiClient.waitCompletion(initialFutureResponse,
						new TypeToken<FutureResponse<InfoMessages>>() {
						}, null, null);
			}
		} else {
			throw new UnsupportedOperationException("Unsupported process type: " + DKUApp.getProcessType());
		}
	}

	/**
	 * Posts a form with no parameters. Try-with-resources closes this client as soon as the
	 * initial response is read, so the wait in waitForCDEImageBuild opens its own client.
	 */
	private static FutureResponse<InfoMessages> requestBuildCDEImage(APITicketService.Ticket ticket) throws Exception {
		if (DKUApp.getProcessType() == ProcessType.JEK) {
			try (TicketBasedIntercomAPIClient apiClient = TicketBasedIntercomAPIClient
					.forLocalHost(ticket.getSecret())) {
				return apiClient.postFormToJSON("/dip/api/tintercom/image-build/cde/plugins-image/build",
						new TypeToken<FutureResponse<InfoMessages>>() {
						});
			}
		} else {
			throw new UnsupportedOperationException("Unsupported process type: " + DKUApp.getProcessType());
		}
	}

	/**
	 * Normalizes the env name for image names: lowercase; each char outside a-z, 0-9, '-' and '_'
	 * becomes '_'; runs of two or more '_' or '-' collapse to one '_'; trailing '_' or '-' are
	 * cut. Example: "My Env!!" becomes "my env!!", then "my_env__", then "my_env_", then "my_env",
	 * and PYTHON returns "pyenv-my_env". Leading separators are kept, and languages other than
	 * PYTHON and R give an empty string.
	 */
	public static String getCodeEnvName(EnvLang lang, String envName) {
		String properEnvName = envName.toLowerCase().replaceAll("[^a-z0-9-_]", "_").replaceAll("[_-]{2,}", "_")
				.replaceFirst("[_-]+$", "");

		switch (lang) {
		case PYTHON:
			return "pyenv-" + properEnvName;
		case R:
			return "renv-" + properEnvName;
		default:
			return "";
		}
	}

	/**
	 * Tag-friendly product_version: lowercased in Locale.ENGLISH, '/' replaced by '_', and
	 * prefixed with "dss-".
	 */
	public static String getDSSVersion() {
		return "dss-"
				+ ApplicationConfigurator.getDSSVersion().product_version.toLowerCase(Locale.ENGLISH).replace('/', '_');
	}

	public static String getInstanceId() {
		return ApplicationConfigurator.getInstallId().toLowerCase(Locale.ENGLISH);
	}

	/**
	 * For EXEC this gives "dku-exec-base"; the enum name is lowercased with the default locale.
	 */
	public static String getStaticId(ImageBuildConfig.BaseImageType baseImageType) {
		return "dku-" + baseImageType.name().toLowerCase() + "-base";
	}

	/**
	 * Built from the current local time, so each build gets a new tag; the exact layout comes from
	 * DKUDateUtils.
	 */
	public static String getNewImageVersionToBuild() {
		return "r-" + DKUDateUtils.isoFormatFileFriendlyLocalNow();
	}

	/**
	 * Collects, across every version directory of the env that has a record file, the full tag
	 * recorded for this build config's image name. Versions without an entry for that key are
	 * skipped, and an empty list means none is recorded.
	 */
	public static List<String> getCodeEnvImageTags(ImageBuildConfig buildConfig, String requestedBaseImageTag,
			ImageBuildConfig.BaseImageType baseImageType, EnvLang envLang, String envName, String envVersion)
			throws IOException {
		List<String> codeEnvImageFullTags = new ArrayList<>();
		if (envLang != null && envName != null) {
			for (File f : CodeEnvResolutionService.getEnvDescDirs(envName, envLang)) {
				f = new File(f, ENV_IMAGE_FILE);
				if (f.isFile()) {
					LastBuiltEnvImages lastBuiltEnvImages = JSON.parseFile(f, LastBuiltEnvImages.class);
					// Used for its image name, but this call also reads envVersion's own record
					// and throws when that version has no tag, which aborts the whole listing.
					ImageTagRef imageTag = getExistingImageTag(buildConfig, requestedBaseImageTag, baseImageType,
							envLang, envName, envVersion);
					// Replaces envVersion's tag with the one recorded in the version directory
					// being iterated.
					imageTag.tag = lastBuiltEnvImages.versionPerBaseImage.get(getImageKey(buildConfig, imageTag.image));
					if (imageTag.tag != null) {
						codeEnvImageFullTags.add(imageTag.getFullTag());
					}
				}
			}
		}
		return codeEnvImageFullTags;
	}

	/**
	 * Derives the repository name. Without a requested base: "<staticId>-<instanceId>-<product
	 * version>", plus "-<code env name>" in IMAGE_VERSION_ONLY. With a base such as
	 * "repo/base:1.2": "repo/base-1.2", plus the env name in the same format. The code env name
	 * goes into the tag instead under CODE_ENV_AND_IMAGE_VERSION, so every env shares one name in
	 * that format.
	 */
	private static String getImageName(@Nullable String requestedBaseImageTag,
			ContainerExecImageTagFormat taggingFormat, ImageBuildConfig.BaseImageType baseImageType, EnvLang lang,
			String envName) {
		String instanceId = getInstanceId();
		String dssVersion = getDSSVersion();
		String staticId = getStaticId(baseImageType);
		String codeEnvName = ContainerExecImagesHelper.getCodeEnvName(lang, envName);
		String imageName;
		if (StringUtils.isBlank(requestedBaseImageTag)) {
			switch (taggingFormat) {
			case CODE_ENV_AND_IMAGE_VERSION:
				imageName = staticId + "-" + instanceId + "-" + dssVersion;
				break;
			case IMAGE_VERSION_ONLY:
			default:
				imageName = staticId + "-" + instanceId + "-" + dssVersion + "-" + codeEnvName;
				break;
			}
		} else {
			// "repo/base" has one chunk and stays as is; "a:b:c" has three and throws. A trailing
			// colon, as in "repo/base:", yields one chunk because String.split drops trailing
			// empty strings.
			String[] baseImageChunks = requestedBaseImageTag.split(":");
			imageName = baseImageChunks[0];
			if (baseImageChunks.length == 2) {
				imageName = imageName + "-" + baseImageChunks[1];
			} else if (baseImageChunks.length != 1) {
				throw new IllegalArgumentException("Multiple `:` in base image tag: " + requestedBaseImageTag);
			}
			switch (taggingFormat) {
			case CODE_ENV_AND_IMAGE_VERSION:
				break;
			case IMAGE_VERSION_ONLY:
			default:
				imageName = imageName + "-" + codeEnvName;
				break;
			}
		}
		return imageName;
	}

	/**
	 * Read on every call rather than stored here, and it never throws: an unknown value is logged
	 * and replaced by IMAGE_VERSION_ONLY.
	 */
	private static ContainerExecImageTagFormat getTaggingFormat() {
		String taggingFormatSerialised = DKUApp.getParams().getParam(DKU_CONTAINER_EXEC_IMAGE_TAGGING_FORMAT,
				ContainerExecImageTagFormat.IMAGE_VERSION_ONLY.name()).trim();

		ContainerExecImageTagFormat taggingFormat;
		try {
			taggingFormat = ContainerExecImageTagFormat.valueOf(taggingFormatSerialised);
		} catch (Exception e) {
			logger.warn("Unknown '" + taggingFormatSerialised
					+ "' value behind property '" + DKU_CONTAINER_EXEC_IMAGE_TAGGING_FORMAT + "'", e);
			taggingFormat = ContainerExecImageTagFormat.IMAGE_VERSION_ONLY;
		}
		return taggingFormat;
	}

	// Nomenclature:
	// moby/moby:5.7 => moby/moby (imageName), 5.7 (imageVersion)
	// dctest/uno:r-2 => dctest/uno (imageName), r-2 (imageVersion)
	public static ImageTagRef getNewImageTagToBuild(@Nullable String requestedBaseImageTag,
			ImageBuildConfig.BaseImageType baseImageType, EnvLang lang, String envName) {

		// Computes the name and a fresh tag for a new build. IMAGE_VERSION_ONLY gives
		// "r-<timestamp>" as the tag; CODE_ENV_AND_IMAGE_VERSION puts the possibly shortened code
		// env name in front of it. The result is not recorded; setLastBuiltImageForEnv must be
		// called after a build for lookups to find it.
		ContainerExecImageTagFormat taggingFormat = getTaggingFormat();

		String codeEnvName = getCodeEnvName(lang, envName);
		String imageName = getImageName(requestedBaseImageTag, taggingFormat, baseImageType, lang, envName);

		int maxCodeEnvNameTagLength = DKUApp.getParams().getIntParam(DKU_CONTAINER_EXEC_IMAGE_TAGGING_MAX_CODE_ENV_NAME_LENGTH, MAX_CODE_ENV_NAME_LENGTH);

		String imageVersion;
		switch (taggingFormat) {
		case CODE_ENV_AND_IMAGE_VERSION:
			// If codeEnvName exceeds the configured max length, truncate and add a hashed suffix
			String finalCodeEnvName = codeEnvName;
			// With the default 50 and a 60-char name, the first 50 chars are kept and the last 10
			// are hashed into 8 hex chars, giving 59 chars, followed by "-r-<timestamp>". Two
			// names with the same first 50 chars still differ when their tails hash differently.
			if (codeEnvName.length() > maxCodeEnvNameTagLength) {
				String truncatedPart = codeEnvName.substring(0, maxCodeEnvNameTagLength);
				String hash = generateHash(codeEnvName.substring(maxCodeEnvNameTagLength));
				finalCodeEnvName = truncatedPart + "-" + hash;
			}
			imageVersion = finalCodeEnvName + "-" + getNewImageVersionToBuild();
			break;
		case IMAGE_VERSION_ONLY:
		default:
			imageVersion = getNewImageVersionToBuild();
			break;
		}

		// Only the tag part is checked; the image name has no length limit here.
		if (imageVersion.length() > MAX_TAG_LENGTH) {
			throw new IllegalArgumentException(
					"Generated image version exceeds the " + MAX_TAG_LENGTH + "-character limit");
		}

		return new ImageTagRef(imageName, imageVersion);
	}

	/**
	 * Uses the image name the current tagging format gives and throws when no tag is recorded for
	 * it. Since the record key includes that name, changing the format hides tags recorded under
	 * the old name.
	 */
	public static ImageTagRef getExistingImageTag(@Nullable ImageBuildConfig buildConfig, @Nullable String requestedBaseImageTag,
			ImageBuildConfig.BaseImageType baseImageType, EnvLang lang, String envName, String envVersion) throws IOException {
		ContainerExecImageTagFormat taggingFormat = getTaggingFormat();
		String imageName = getImageName(requestedBaseImageTag, taggingFormat, baseImageType, lang, envName);
		String imageVersion = getImageVersionToUse(lang, envName, envVersion, buildConfig, imageName);
		return new ImageTagRef(imageName, imageVersion);
	}

	/**
	 * Same as getExistingImageTag, but null replaces the not-found exception.
	 */
	public static ImageTagRef getExistingImageTagOrNull(@Nullable ImageBuildConfig buildConfig, @Nullable String requestedBaseImageTag,
			ImageBuildConfig.BaseImageType baseImageType, EnvLang lang, String envName, String envVersion) throws IOException {
		ContainerExecImageTagFormat taggingFormat = getTaggingFormat();
		String imageName = getImageName(requestedBaseImageTag, taggingFormat, baseImageType, lang, envName);
		String imageVersion = getImageVersionToUseOrNull(lang, envName, envVersion, buildConfig, imageName);
		if (imageVersion == null) return null;
		return new ImageTagRef(imageName, imageVersion);
	}

	/**
	 * Image name plus tag. isBaseImage tells withRepositoryURL and withBuildImageRepositoryURL to
	 * prefer the base image registry.
	 */
	public static class ImageTagRef {
		public ImageTagRef(String image, String tag) {
			this.image = image;
			this.tag = tag;
		}

		/**
		 * Splits a full reference at ':'. With no colon the tag stays null, and more than one
		 * colon throws IllegalArgumentException.
		 */
		public ImageTagRef(String imageFullName) {
			String[] baseImageChunks = imageFullName.split(":");
			image = baseImageChunks[0];
			if (baseImageChunks.length == 2) {
				tag = baseImageChunks[1];
			} else if (baseImageChunks.length != 1) {
				throw new IllegalArgumentException("Multiple `:` in base image tag: " + imageFullName);
			}
		}

		public String image;
		public String tag;
		/**
		 * Set to true by getDefaultBaseImageTag and getBaseImageTag, and on the requested and
		 * default branches of getCDEImageTag; references built from recorded or new env tags keep
		 * false.
		 */
		public boolean isBaseImage = false;

		public String getFullTag() {
			return image + ":" + tag;
		}

		@Override
		public String toString() {
			return getFullTag();
		}
	}

	/**
	 * Returns the first 4 bytes of the SHA-256 digest as 8 lowercase hex chars; the input is
	 * encoded with the platform default charset. NoSuchAlgorithmException can only occur if the
	 * JVM lacks SHA-256, which every Java platform must provide.
	 */
	public static String generateHash(String input) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hashBytes = digest.digest(input.getBytes());
			return Hex.encodeHexString(Arrays.copyOf(hashBytes, 4));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Error generating hash", e);
		}
	}

	/**
	 * One entry of built-base-images.json: the tag built, the product version and time it was
	 * built for, and the options it was built with.
	 */
	public static class LastBuiltImage {
		public String tag;
		public String dssVersion;
		public String datetime;
		public PythonBuildOptions options;

		public static class PythonBuildOptions {
			public BuildOptionStatus py36;
			public boolean py37;
			public boolean py38;
			public boolean r;
			public boolean py39;
			public boolean py310;
			public boolean py311;
			public boolean py312;
			public boolean py313;
			public boolean py314;
			public boolean without_xgboost_gpu_support;
			public String distrib;
			public String build_from_image;
			public String system_packages;
			public String http_proxy;
			public String https_proxy;
			public String no_proxy;
			public String dockerfile_preprend;
			public String cran_mirror;
			public List<String> docker_build_opt;
			public String dockerfile_append;
			public String copy_to_buildenv;
			public boolean cuda;
			public String cuda_version;

			/**
			 * Maps recorded options to builder options. Flags are copied as they are, and each
			 * non-empty string option is appended to extraOptions as "--name=value"; each
			 * docker_build_opt element becomes "--docker-build-opt=<value>".
			 */
			public BaseImageBuildOptions toBaseImageBuildOptions(BaseImageType imageType) {
				BaseImageBuildOptions options = new BaseImageBuildOptions(imageType);
				options.R = r;
				options.py36 = py36;
				options.py37 = py37;
				options.py38 = py38;
				options.py39 = py39;
				options.py310 = py310;
				options.py311 = py311;
				options.py312 = py312;
				options.py313 = py313;
				options.py314 = py314;
				options.withoutXGBoostGpuSupport = without_xgboost_gpu_support;
				options.distrib = distrib;

				// The stream's list replaces extraOptions and the adds below append to it. When
				// docker_build_opt is null, they append to whatever list extraOptions already
				// holds.
				if (docker_build_opt != null) {
					options.extraOptions = docker_build_opt.stream()
							.map(opt -> "--docker-build-opt=" + opt)
							.collect(Collectors.toList());
				}

				if (Strings.isNotEmpty(build_from_image)) {
					options.extraOptions.add("--build-from-image=" + build_from_image);
				}
				if (Strings.isNotEmpty(system_packages)) {
					options.extraOptions.add("--system-packages=" + system_packages);
				}
				if (Strings.isNotEmpty(https_proxy)) {
					options.extraOptions.add("--https-proxy=" + https_proxy);
				}
				if (Strings.isNotEmpty(http_proxy)) {
					options.extraOptions.add("--http-proxy=" + http_proxy);
				}
				if (Strings.isNotEmpty(no_proxy)) {
					options.extraOptions.add("--no-proxy=" + no_proxy);
				}
				if (Strings.isNotEmpty(dockerfile_preprend)) {
					options.extraOptions.add("--dockerfile-prepend=" + dockerfile_preprend);
				}
				if (Strings.isNotEmpty(cran_mirror)) {
					options.extraOptions.add("--cran-mirror=" + cran_mirror);
				}
				if (Strings.isNotEmpty(dockerfile_append)) {
					options.extraOptions.add("--dockerfile-append=" + dockerfile_append);
				}
				if (Strings.isNotEmpty(copy_to_buildenv)) {
					options.extraOptions.add("--copy-to-buildenv=" + copy_to_buildenv);
				}

				// cudaVersion is set only when cuda is true and a version is given; a version
				// recorded with cuda off is dropped.
				if (cuda && Strings.isNotEmpty(cuda_version)) {
					options.cudaVersion = cuda_version;
				}

				return options;
			}
		}
	}

	/**
	 * Root of built-base-images.json; getLastBuiltImage maps each base type to one key of this
	 * map.
	 */
	public static class LastBuiltImages {
		public Map<String, LastBuiltImage> images = new HashMap<>();
	}

	/**
	 * EXEC gives "dku-exec-base-<instance id>:dss-<version>", marked as a base image.
	 */
	public static ImageTagRef getDefaultBaseImageTag(ImageBuildConfig.BaseImageType baseImageType) {
		ImageTagRef imageTagRef = new ImageTagRef(String.format("%s-%s", getStaticId(baseImageType), getInstanceId()),
				getDSSVersion());
		imageTagRef.isBaseImage = true;
		return imageTagRef;
	}

	/**
	 * Returns the entry for the base type, or null when the file is absent, cannot be read or has
	 * no entry. A product version mismatch only logs a warning and the entry is still returned,
	 * unlike CDEImages.getPluginTag, which rejects it.
	 */
	public static LastBuiltImage getLastBuiltImage(ImageBuildConfig.BaseImageType baseImageType) {
		try {
			File lastBuildImagesFile = ApplicationConfigurator.getFile("run", "built-base-images.json");
			if (lastBuildImagesFile == null || !lastBuildImagesFile.exists()) {
				return null;
			}
			logger.info("Found list of built images");

			LastBuiltImages images = JSON.parseFile(lastBuildImagesFile, LastBuiltImages.class);
			LastBuiltImage image;

			switch (baseImageType) {
			case EXEC:
				image = images.images.get("container_exec");
				break;
			case SPARK:
				image = images.images.get("spark");
				break;
			case CDE:
				image = images.images.get("cde");
				break;
			case CDE_PLUGINS:
				image = images.images.get("cde-plugins");
				break;
			default:
				image = null;
				break;
			}

			if(image != null && image.dssVersion != null) {
				String dssVersion = DKUApp.getDSSVersion().product_version;
				if(dssVersion != null) {
					// Normalized like getDSSVersion but without the "dss-" prefix, so the recorded
					// dssVersion is compared in that form.
					dssVersion = dssVersion.replace("/", "_").toLowerCase();
				}
				if(!StringUtils.equals(image.dssVersion, dssVersion)) {
					logger.warn("Image with tag " + image.tag + " was built for version " + image.dssVersion + " but dss version is " + dssVersion);
				}
			}
			return image;
		} catch (IOException e) {
			logger.warn("Unable to get last built image for " + baseImageType + ", using default expected value", e);
			return null;
		}

	}

	/**
	 * Tag, product version and time of one CDE image as kept in cde-images.json.
	 */
	public static class CDEImageDescription {
		public CDEImageDescription(String tag, String dssVersion, String datetime) {
			this.tag = tag;
			this.dssVersion = dssVersion;
			this.datetime = datetime;
		}
		public String tag;
		public String dssVersion;
		public String datetime;
	}

	public static class CDEBaseImage {
		public CDEImageDescription built;
	}

	public static class CDEPluginsImage {
		public CDEImageDescription built;
		public CDEImageDescription pushed;
		public List<String> repositoryUrls;
	}

	/**
	 * Contents of cde-images.json: the base CDE image with its built description, and the plugins
	 * image with built and pushed descriptions and repository URLs.
	 */
	public static class CDEImages {
		public CDEBaseImage cde;
		@SerializedName("cde-plugins")
		public CDEPluginsImage cdePlugins;

		/**
		 * The recorded dssVersion is compared with the raw product_version, without the
		 * lowercasing and '/' replacement used in getLastBuiltImage. A mismatch returns null, so a
		 * stale plugins image is never used.
		 */
		private String getPluginTag(CDEImageDescription image) {
			if(image != null) {
				if(!StringUtils.equals(image.dssVersion, DKUApp.getDSSVersion().product_version)) {
					logger.warn("The cde-plugins image was built for a previous version of dss, it cannot be used");
					//do no return bad version
					return null;
				}
				return image.tag;
			}
			return null;
		}

		/**
		 * The pushed tag is the one runtime lookups use, through getCDEPluginPushedTagOrNull.
		 */
		public String getPluginPushedTag() {
			if(cdePlugins == null) {
				return null;
			}
			return getPluginTag(cdePlugins.pushed);
		}

		public String getPluginBuiltTag() {
			if(cdePlugins == null) {
				return null;
			}
			return getPluginTag(cdePlugins.built);
		}

		/**
		 * Checks presence only, with no product version check, unlike the tag getters.
		 */
		public boolean isBaseBuilt() {
			return cde != null && cde.built != null && cde.built.tag != null;
		}

		public boolean isPluginsBuilt() {
			return cdePlugins != null && cdePlugins.built != null && cdePlugins.built.tag != null;
		}
	}

	private static File getCDEImagesFile() {
		return ApplicationConfigurator.getFile("run", "cde-images.json");
	}

	/**
	 * Never returns null: a missing or unreadable file gives an empty CDEImages, whose tag getters
	 * then return null.
	 */
	public static CDEImages getCDEImages() {
		File lastBuildImagesFile = getCDEImagesFile();
		if (lastBuildImagesFile != null && lastBuildImagesFile.exists()) {
			try {
				return JSON.parseFile(lastBuildImagesFile, CDEImages.class);
			} catch (IOException e) {
				logger.error("Could not read cde images file", e);
			}
		}

		return new CDEImages();
	}

	/**
	 * Writes to a temp file first, then moves it over the target with ATOMIC_MOVE, so getCDEImages
	 * sees either the old or the new whole file. Any IOException, including a move that cannot be
	 * done atomically, is logged and not thrown. A null target location makes this a no-op.
	 */
	public static void setCDEImages(CDEImages cdeImages) {
		File lastBuildImagesFile = getCDEImagesFile();

		if(lastBuildImagesFile != null) {
			File tmpFile = DSSTempUtils.getTempFileNoCreate("cde-images", "ts_" + System.currentTimeMillis());
			try {
				JSON.prettyToFile(cdeImages, tmpFile);
				Files.move(tmpFile.toPath(), lastBuildImagesFile.toPath(), StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException e) {
				logger.error("Could not write cde images file", e);
			}
		}
	}

	/**
	 * Options of the last recorded build of this base type, or fresh defaults when there is no
	 * record or it has no options.
	 */
	public static BaseImageBuildOptions getLatestOptions(ImageBuildConfig.BaseImageType type) {
		LastBuiltImage image = getLastBuiltImage(type);
		BaseImageBuildOptions options;

		if(image != null && image.options != null) {
			options = image.options.toBaseImageBuildOptions(type);
		} else {
			options = new BaseImageBuildOptions(type);
		}
		return options;
	}

	/**
	 * A blank request gives the default base reference; otherwise the request is parsed with the
	 * single-colon rule and marked as a base image.
	 */
	public static ImageTagRef getBaseImageTag(String requestedBaseImageTag, BaseImageType baseImageType) {
		if (StringUtils.isBlank(requestedBaseImageTag)) {
			return getDefaultBaseImageTag(baseImageType);
		}

		ImageTagRef requestedImageTagRef = new ImageTagRef(requestedBaseImageTag);
		requestedImageTagRef.isBaseImage = true;
		return requestedImageTagRef;
	}

	/**
	 * Precedence: a pushed plugins tag valid for the current product version, then the requested
	 * base, then the default CDE base. It never returns null.
	 */
	public static ImageTagRef getCDEImageTag(String requestedBaseImageTag) {
		String tag = getCDEPluginPushedTagOrNull();
		if (tag != null) {
			return new ImageTagRef(tag);
		}

		if (StringUtils.isNotBlank(requestedBaseImageTag)) {
			ImageTagRef requestedBaseImageTagRef = new ImageTagRef(requestedBaseImageTag);
			requestedBaseImageTagRef.isBaseImage = true;
			return requestedBaseImageTagRef;
		}

		return getDefaultBaseImageTag(BaseImageType.CDE);
	}

	/**
	 * Full reference as seen by the image builder. Base images with DKU_IN_CLUSTER use the base
	 * image registry URL, or the first push config URL when that is blank. OPENSHIFT uses its
	 * internal registry for every image. Any other case returns the bare "image:tag".
	 */
	public static String withBuildImageRepositoryURL(ImageBuildConfig buildConfig, ImageTagRef imageTagRef) {
		if (imageTagRef.isBaseImage
				&& (buildConfig.imageBuilderType == ImageBuilderType.DKU_IN_CLUSTER)) {
			String repositoryURL = Optional.ofNullable(buildConfig.dkuInClusterBuilderConfig.baseImageRegistryConfig.repositoryURL)
					.filter(StringUtils::isNotBlank)
					.orElseGet(buildConfig::getFirstPushConfigRepositoryURL);
			return PathUtils.slashes(
					repositoryURL, false, true, true, "")
					+ imageTagRef.getFullTag();
		} else if (buildConfig.imageBuilderType == ImageBuilderType.OPENSHIFT) {
			String repositoryURL = buildConfig.openshiftBuilderConfig.getInternalRegistryUrl();
			return PathUtils.slashes(
					repositoryURL, false, true, true, "")
					+ imageTagRef.getFullTag();
		}

		return imageTagRef.getFullTag();
	}

	/**
	 * Full reference for pulling at run time. Base images with DKU_IN_CLUSTER use the base image
	 * registry or the first push URL. With no pull URL set, OPENSHIFT uses its internal registry.
	 * Otherwise the pull URL is used, then the only push URL. When all of these are blank, the
	 * bare "image:tag" is returned.
	 */
	public static String withRepositoryURL(ContainerRuntimeBaseConfig containerConfig,
	                                       ImageBuildConfig buildConfig, ImageTagRef imageTagRef) {
		final String repositoryURL;
		if (imageTagRef.isBaseImage
				&& (buildConfig.imageBuilderType == ImageBuilderType.DKU_IN_CLUSTER)) {
			repositoryURL = Optional.ofNullable(buildConfig.dkuInClusterBuilderConfig.baseImageRegistryConfig.repositoryURL)
					.filter(StringUtils::isNotBlank)
					.orElseGet(buildConfig::getFirstPushConfigRepositoryURL);
		} else if (StringUtils.isBlank(containerConfig.pullRepositoryURL) &&
				(buildConfig.imageBuilderType == ImageBuilderType.OPENSHIFT)) {
			repositoryURL = buildConfig.openshiftBuilderConfig.getInternalRegistryUrl();
		} else {
			repositoryURL = Optional.ofNullable(containerConfig.pullRepositoryURL).filter(StringUtils::isNotBlank)
					.orElseGet(buildConfig::getUniquePushConfigRepositoryUrlOrNull);
		}

		if (StringUtils.isBlank(repositoryURL)) {
			return imageTagRef.getFullTag();
		} else {
			return PathUtils.slashes(
					repositoryURL, false, true, true, "")
					+ imageTagRef.getFullTag();
		}
	}

	/**
	 * A static final field, set during class initialization before any static method of this class
	 * runs, so its place at the end of the class does not matter.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.containerexec.imageshelper");
}
