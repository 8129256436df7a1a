/*
 * Works out the URL a sample dataset's logo is served from. A logo from the built-in samples
 * plugin is used by name with no checks. A logo from any other plugin must pass name, extension,
 * existence and size checks against the plugin's resource folder, or the default image is used.
 * The string checks run first, so bad names are rejected before the file system is touched.
 */
package com.daltetra.dip.datasets.sample;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

import org.springframework.util.unit.DataSize;

public class SampleDatasetMetaDataLogo {
    /**
     * Read once when the class loads; the key's default is 100, so the limit is 100 MiB unless the
     * parameter is set.
     */
    protected static final long SIZE_LIMIT_IN_MB = DKUApp.getParams().getLongParam("dku.plugins.sampleDataset.logo.fileSizeLimitInMb", 100L);

    private static String encodeURI(String value) {
        try {
            // The path-only URI form percent-encodes characters not allowed in a path, so "my
            // logo.png" becomes "my%20logo.png"; on a syntax error the raw value is returned.
            return new URI(null, null, value, null).getRawPath();
        } catch (URISyntaxException e) {
            return value;
        }
    }

    protected static String buildLogoUrl(String logo, File pluginResourceFolder, String pluginId) {
        final String defaultLogo = "/static/daltetra/images/flow/sample-default_logo.svg";
        if (logo == null) {
            return defaultLogo;
        } else if (pluginId.equals("default-samples")) {
            return String.format("/static/daltetra/images/flow/%s", encodeURI(logo));
        } else if (isLogoValid(logo, pluginResourceFolder)) {
            return String.format("/plugins/%s/resource/%s", pluginId, encodeURI(logo));
        } else {
            logger.warnV("Logo file \"resource/%s\" was invalid for plugin \"%s\", fallback on default logo", logo, pluginId);
            return defaultLogo;
        }
    }

    private static boolean isLogoValid(String logoName, File pluginResourceFolder) {
        if (logoFilenameIsValid(logoName) && logoFileExtensionIsValid(logoName)) {
            File logoFile = DKUFileUtils.getWithin(pluginResourceFolder, logoName);
            if (logoFileExists(logoFile, logoName)) {
                return logoFileSizeIsValid(logoFile);
            }
        }
        return false;
    }

    protected static boolean logoFileSizeIsValid(File logoFile) {
        // DataSize megabytes are 1024 × 1024 bytes and the comparison is strict, so with the
        // default limit a file of exactly 104857600 bytes is rejected.
        DataSize sizeLimit = DataSize.ofMegabytes(SIZE_LIMIT_IN_MB);
        return DataSize.ofBytes(logoFile.length()).compareTo(sizeLimit) < 0;
    }

    protected static boolean logoFileExists(File logoFile, String expectedLogoName) {
        try {
            // Matching the end of the canonical path against the requested name rejects a logo
            // that resolves through a link to a file under another name.
            return logoFile.exists() && logoFile.getCanonicalPath().endsWith(expectedLogoName);
        } catch (IOException e) {
            return false;
        }
    }

    protected static boolean logoFileExtensionIsValid(String logoName) {
        final String[] allowedExtensions = {".apng", ".png", ".avif", ".gif", ".jpg", ".jpeg", ".jfif", ".svg", ".webp", ".bmp", ".ico", ".cur"};
        String lowerCaseLogo = logoName.toLowerCase(Locale.ROOT);
        return Arrays.stream(allowedExtensions).anyMatch(lowerCaseLogo::endsWith);
    }

    protected static boolean logoFilenameIsValid(String logoName) {
        Pattern filenamePattern = Pattern.compile("^[a-zA-Z0-9. _-]+$");
        // Only letters, digits, dots, spaces, underscores and hyphens are allowed, so no separator
        // can reach a subfolder, and the leading-dot rule excludes hidden files and "..".
        return filenamePattern.matcher(logoName).matches() && !logoName.startsWith(".");
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.resourcefile");
}
