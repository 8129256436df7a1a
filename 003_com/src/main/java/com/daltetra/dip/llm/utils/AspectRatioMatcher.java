/*
 * Maps an image's width and height to one of a configured set of "W:H" aspect ratio strings. Each
 * string is parsed once at construction, and a size matches a ratio within an absolute tolerance
 * of 0.02.
 */
package com.daltetra.dip.llm.utils;

import com.daltetra.dss.shadelib.com.google.common.math.DoubleMath;

import java.util.Set;
import java.util.stream.Collectors;

public class AspectRatioMatcher {

    private final Set<AspectRatio> ratios;

    public AspectRatioMatcher(String... ratios) {
        // Set.of rejects duplicate or null arguments, and each malformed string fails here rather
        // than at match time.
        this.ratios = Set.of(ratios).stream().map(AspectRatio::new).collect(Collectors.toSet());
    }

    public String fuzzyMatch(int width, int height) {
        // Example: 1920x1080 gives 1.7778, which matches "16:9"; 1900x1080 gives 1.7593, 0.0185
        // away, and still matches.
        double desiredRatio = width / (double) height;

        // Set iteration order is unspecified, so if two configured ratios both fall within
        // tolerance, which one is returned is not fixed.
        for (AspectRatio ratio : ratios) {
            if (DoubleMath.fuzzyEquals(desiredRatio, ratio.ratio, 0.02)) {
                return ratio.repr;
            }
        }
        throw new IllegalArgumentException(String.format("Unsupported aspect ratio: %s:%s", width, height));
    }

    private static class AspectRatio {
        private final double ratio;

        private final String repr;

        private AspectRatio(String repr) {
            String[] splitAR = repr.split(":");
            // "16:9" splits into "16" and "9"; wrong part counts or blank parts are rejected here,
            // and non-numeric parts make parseInt throw NumberFormatException.
            if (splitAR.length == 2 && !splitAR[0].isBlank() && !splitAR[1].isBlank()) {
                int width = Integer.parseInt(splitAR[0]);
                int height = Integer.parseInt(splitAR[1]);
                this.ratio = width / (double) height;
                this.repr = repr;
            } else {
                throw new IllegalArgumentException(String.format("Illegal aspect ratio format, expected \"<width>:<height>\", got: \"%s\"", repr));
            }
        }
    }
}
