/*
 * Names code env images and remembers which version of each was last built. An image name is the
 * base image tag (the install's default when none is requested) with its colon turned into a dash,
 * plus a language prefix and a normalized env name. Versions are r- plus a local timestamp.
 * Last-built versions are kept in container-exec.json in the env's description directory, keyed by
 * docker host and image name. setLastBuiltImageForEnv writes that file, getImageVersionToUse,
 * getImageTagToUse and getCodeEnvImageTags read it, and unregisterImagesForEnv deletes it; only
 * the writer and the delete are synchronized.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvCodes;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.containers.images.ImageBuildConfig.BaseImageType;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

// Code env related helpers for docker images
public class ContainerExecImagesHelper {
    /**
     * Shape of container-exec.json as read and written through JSON.
     */
    private static class LastBuiltEnvImages {
        // key is docker host + image name, value is a version
        Map<String, String> versionPerBaseImage = new HashMap<>();
    }

    public static final String ENV_IMAGE_FILE = "container-exec.json";

    /**
     * The directory must exist or a coded error is thrown, missing env when envVersion is null and
     * missing version otherwise; the returned file itself may not exist yet.
     */
    private static File getImageVersionFile(EnvLang lang, String envName, String envVersion) throws IOException {

        File descDir = CodeEnvResolutionService.getEnvDescDir(envName, lang, envVersion);
        if (!descDir.isDirectory()) {
            throw new CodedIOException(
                    envVersion == null ? CodeEnvCodes.ERR_CODEENV_MISSING_ENV : CodeEnvCodes.ERR_CODEENV_MISSING_ENV_VERSION,
                    "Can't find directory for env " + lang + " " + envName + " version= " + envVersion + ". Maybe you need to rebuild the env."
            );
        }

        return new File(descDir, ENV_IMAGE_FILE);

    }

    private static String getImageKey(String dockerHost, String imageName) {
        // Null and blank hosts both give an empty prefix, so host h1 with image img gives h1|img,
        // and no host gives |img.
        return (StringUtils.isBlank(dockerHost) ? "" : dockerHost) + "|" + imageName;
    }

    /**
     * Read-modify-write of the whole file: entries for other hosts or images are kept.
     * synchronized stops two calls in this JVM from overwriting each other's entries.
     */
    public static synchronized void setLastBuiltImageForEnv(EnvLang lang, String envName, String envVersion, String dockerHost, String imageName, String tag) throws IOException {

        File imageFile = getImageVersionFile(lang, envName, envVersion);

        LastBuiltEnvImages lastBuiltEnvImages;

        if (imageFile.isFile()) {
            lastBuiltEnvImages = JSON.parseFile(imageFile, LastBuiltEnvImages.class);
        } else {
            lastBuiltEnvImages = new LastBuiltEnvImages();
        }

        lastBuiltEnvImages.versionPerBaseImage.put(getImageKey(dockerHost, imageName), tag);

        JSON.prettyToFile(lastBuiltEnvImages, imageFile);

    }


    /**
     * Deletes the file in every version directory of the env; a failed delete is logged and the
     * loop carries on.
     */
    public static synchronized void unregisterImagesForEnv(EnvLang lang, String envName) throws IOException {
        for (File f : CodeEnvResolutionService.getEnvDescDirs(envName, lang)) {
            f = new File(f, ENV_IMAGE_FILE);
            if (f.isFile() && !f.delete()) {
                logger.error("Could not delete image tag: " + f.getCanonicalPath());
            }
        }
    }

    public static String getImageVersionToUse(EnvLang lang, String envName, String envVersion, String dockerHost, String imageName) throws IOException {

        File imageFile = getImageVersionFile(lang, envName, envVersion);

        String imageVersion = null;

        if (imageFile.isFile()) {
            imageVersion = JSON.parseFile(imageFile, LastBuiltEnvImages.class).versionPerBaseImage.get(getImageKey(dockerHost, imageName));
        }

        // A missing file and a missing key both end here with
        // ERR_CODEENV_CONTAINER_IMAGE_TAG_NOT_FOUND, the code the image builder treats as normal
        // on a first build.
        if (imageVersion == null) {
            throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_CONTAINER_IMAGE_TAG_NOT_FOUND, "No recorded image tag for env " + lang + " " + envName + " version= " + envVersion + ". Maybe you need to build Docker image");
        }

        return imageVersion;

    }




    public static String getImageTagToUse(String dockerHost, String requestedBaseImageTag, BaseImageType baseImageType, EnvLang envLang, String envName, String envVersion) throws IOException {
        logger.infoV("Finding out which image to use for requestedBase=%s envLang=%s envName=%s envVersion=%s", requestedBaseImageTag, envLang, envName, envVersion);
        // Without an env there is no code env image, so the plain base image tag is used and no
        // file is read.
        if (envLang == null || envName == null) {
            logger.infoV("No env, using base");
            return getBaseImageTag(requestedBaseImageTag, baseImageType);
        }
        String imageName = getCodeEnvImageName(requestedBaseImageTag, baseImageType, envLang, envName);
        String imageVersion = getImageVersionToUse(envLang, envName, envVersion, dockerHost, imageName);
        logger.infoV("Will use %s:%s", imageName, imageVersion);
        return imageName + ":" + imageVersion;
    }

    public static String getCodeEnvImageName(String requestedBaseImageTag, BaseImageType baseImageType, EnvLang lang, String envName) {
        assert (lang != null);
        String baseImageTag = getBaseImageTag(requestedBaseImageTag, baseImageType);

        // Lowercases, turns other characters into _, collapses runs of _ or -, and strips trailing
        // ones: My Env__2 followed by a space becomes my env__2 , then my_env__2_, then my_env_2_,
        // then my_env_2.
        String properEnvName = envName.toLowerCase().replaceAll("[^a-z0-9-_]", "_").replaceAll("[_-]{2,}", "_").replaceFirst("[_-]+$", "");

        String suffix = "";

        // A language other than PYTHON or R leaves the suffix empty, so the name ends with a bare
        // dash.
        switch (lang) {
            case PYTHON:
                suffix = "pyenv-" + properEnvName;
                break;
            case R:
                suffix = "renv-" + properEnvName;
                break;
        }

        // base:v1 with PYTHON and env my_env_2 gives base-v1-pyenv-my_env_2; a tag without a colon
        // is kept whole, and a tag with two or more colons throws.
        final String[] baseImageChunks = baseImageTag.split(":");

        String imageTag = baseImageChunks[0];

        if (baseImageChunks.length == 2) {
            imageTag = imageTag + "-" + baseImageChunks[1];
        } else if (baseImageChunks.length != 1) {
            throw new IllegalArgumentException("Multiple `:` in base image tag: " + baseImageTag);
        }

        return imageTag + "-" + suffix;
    }

    /**
     * Collects the recorded tag for this image from every version directory of the env; identical
     * tags in several directories are all kept.
     */
    public static List<String> getCodeEnvImageTags(String dockerHost, String requestedBaseImageTag, BaseImageType baseImageType, EnvLang envLang, String envName) throws IOException {
        List<String> codeEnvImageFullTags = new ArrayList<>();
        if (envLang == null || envName == null)
            return codeEnvImageFullTags;
        String baseImageTag = getBaseImageTag(requestedBaseImageTag, baseImageType);
        String codeEnvImageName = getCodeEnvImageName(baseImageTag, baseImageType, envLang, envName);

        for (File f : CodeEnvResolutionService.getEnvDescDirs(envName, envLang)) {
            f = new File(f, ENV_IMAGE_FILE);
            if (f.isFile()) {
                LastBuiltEnvImages lastBuiltEnvImages = JSON.parseFile(f, LastBuiltEnvImages.class);
                String tag = lastBuiltEnvImages.versionPerBaseImage.get(getImageKey(dockerHost, codeEnvImageName));
                if (tag != null) {
                    codeEnvImageFullTags.add(codeEnvImageName + ":" + tag);
                }
            }
        }
        return codeEnvImageFullTags;
    }


    public static String getNewImageVersionToBuild() {
        // revision based on the current local time
        return "r-" + DKUDateUtils.isoFormatFileFriendlyLocalNow();
    }

    public static String getDefaultBaseImageTag(BaseImageType baseImageType) {
        // Lowercases the type, install id and product version and replaces / with _ in the
        // version, giving one colon, the form getCodeEnvImageName accepts.
        return "dku-" + baseImageType.name().toLowerCase() + "-base-" + ApplicationConfigurator.getInstallId().toLowerCase(Locale.ENGLISH) + ":dss-" + ApplicationConfigurator.getDSSVersion().product_version.toLowerCase(Locale.ENGLISH).replace('/', '_');
    }

    public static String getBaseImageTag(String requestedBaseImageTag, BaseImageType baseImageType) {
        // Null, empty and whitespace-only requests all fall back to the default tag.
        if (StringUtils.isBlank(requestedBaseImageTag)) {
            return getDefaultBaseImageTag(baseImageType);
        } else {
            return requestedBaseImageTag;
        }
    }
        
    
    private static DKULogger logger = DKULogger.getLogger("dku.containerexec.imageshelper");
}
