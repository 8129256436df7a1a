/*
 * Normalizes image generation settings by mapping quality labels to low, standard and high tiers,
 * and formats a query's size as "WxH" with defaults for missing sides.
 */
package com.daltetra.dip.llm.utils;

import com.daltetra.dip.llm.online.LLMClient;

public class ImageGenerationUtils {
   /**
    * Matches are exact and case-sensitive, so "Low" or null falls in no tier.
    */
   public static boolean isLowQualitySynonym(String quality) {
        return "low".equals(quality);
    }

    public static boolean isStandardQualitySynonym(String quality) {
        return "standard".equals(quality) || "medium".equals(quality);
    }

    public static boolean isHighQualitySynonym(String quality) {
        return "high".equals(quality) || "hd".equals(quality) || "premium".equals(quality);
    }

    /**
     * Takes height before width but prints width first: with no size set, defaults 1024 and 512
     * give "512x1024".
     */
    public static String getWxHString(LLMClient.ImageGenerationQuery query, int defaultHeight, int defaultWidth) {
        int height = query.height == null ? defaultHeight : query.height;
        int width = query.width == null ? defaultWidth : query.width;
        return String.format("%sx%s", width, height);
    }

}
