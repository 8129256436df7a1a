/*
 * String identifiers for the standard license offers: a custom family and a cloudstacks family,
 * each with discover, business and enterprise tiers.
 */
package com.daltetra.dip.license;

public class LicenseStandardOffers {

    public static final String CUSTOM_DISCOVER_2021 = "custom-discover-2021";
    public static final String CUSTOM_BUSINESS_2021 = "custom-business-2021";
    public static final String CUSTOM_ENTERPRISE_2021  ="custom-enterprise-2021";
    
    /**
     * These are the same three tiers as above, under the cloudstacks prefix.
     */
    public static final String CLOUDSTACKS_DISCOVER_2021 = "cloudstacks-discover-2021";
    public static final String CLOUDSTACKS_BUSINESS_2021 = "cloudstacks-business-2021";
    public static final String CLOUDSTACKS_ENTERPRISE_2021  ="cloudstacks-enterprise-2021";
    
}
