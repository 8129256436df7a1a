/*
 * Checks whether a version string meets a minimum version. Only the leading major.minor and
 * optional patch numbers are parsed, and they are compared left to right. Any string that cannot
 * be parsed makes the check fail.
 */
package com.daltetra.dip.mira.infras.daltetra;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

final class DaltetraDSSVersionUtils {

    /**
     * At least "major.minor" must start the string, and the patch group is optional. Whatever
     * follows is accepted and ignored, so "14.8.0-beta" parses as 14, 8, 0.
     */
    private static final Pattern VERSION_PREFIX_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)(?:\\.(\\d+))?.*");

    private DaltetraDSSVersionUtils() {
    }

    static boolean isVersionAtLeast(String actualVersion, String minimumVersion) {
        List<Integer> actualParts = extractVersionParts(actualVersion);
        List<Integer> minimumParts = extractVersionParts(minimumVersion);
        // An unparseable or blank version on either side returns false, so an unknown version
        // never counts as recent enough.
        if (actualParts.isEmpty() || minimumParts.isEmpty())
            return false;

        int size = Math.max(actualParts.size(), minimumParts.size());
        // The first differing part decides the result. For "14.7.3" against "14.7.4", the parts
        // [14,7,3] and [14,7,4] first differ at index 2, and 3 < 4 gives false.
        for (int i = 0; i < size; i++) {
            int actualPart = i < actualParts.size() ? actualParts.get(i) : 0;
            int minimumPart = i < minimumParts.size() ? minimumParts.get(i) : 0;
            if (actualPart != minimumPart)
                return actualPart > minimumPart;
        }
        // All parts are equal, so the minimum is met exactly.
        return true;
    }

    private static List<Integer> extractVersionParts(String version) {
        List<Integer> parts = new ArrayList<>();
        if (StringUtils.isBlank(version))
            return parts;

        Matcher matcher = VERSION_PREFIX_PATTERN.matcher(StringUtils.trimToEmpty(version));
        if (!matcher.matches())
            return parts;

        parts.add(Integer.parseInt(matcher.group(1)));
        parts.add(Integer.parseInt(matcher.group(2)));
        // A missing patch counts as 0, so "14.7" parses as [14,7,0] and is below "14.7.4".
        parts.add(matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3)));
        return parts;
    }
}
