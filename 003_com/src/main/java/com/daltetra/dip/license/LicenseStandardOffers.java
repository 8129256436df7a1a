/*
 * Holds the identifiers of standard license offers as string constants, grouped into custom,
 * cloudstacks, online, plain and cloudstacks-only families across the 2021 and FY2023 series; the
 * class holds no behaviour.
 */
package com.daltetra.dip.license;

/**
 * Standard offers of DALTETRA DSS features.
 */
public class LicenseStandardOffers {

	public static final String CUSTOM_DISCOVER_2021 = "custom-discover-2021";
	public static final String CUSTOM_BUSINESS_2021 = "custom-business-2021";
	public static final String CUSTOM_ENTERPRISE_2021 = "custom-enterprise-2021";

	public static final String CLOUDSTACKS_DISCOVER_2021 = "cloudstacks-discover-2021";
	public static final String CLOUDSTACKS_BUSINESS_2021 = "cloudstacks-business-2021";
	public static final String CLOUDSTACKS_ENTERPRISE_2021 = "cloudstacks-enterprise-2021";

	/**
	 * The online family defines only discover and business tiers; no enterprise online value is
	 * declared here.
	 */
	public static final String ONLINE_DISCOVER_FY2023_1 = "online-discover-fy2023-1";
	public static final String ONLINE_BUSINESS_FY2023_1 = "online-business-fy2023-1";

	// FY23 licenses
	public static final String DISCOVER_FY2023_1 = "discover-fy2023-1";
	public static final String BUSINESS_FY2023_1 = "business-fy2023-1";
	public static final String ENTERPRISE_FY2023_1 = "enterprise-fy2023-1";

	/**
	 * Unlike the 2021 cloudstacks constants, these three carry the fy2023-1 series suffix in their
	 * values.
	 */
	public static final String CLOUDSTACKS_ONLY_DISCOVER_FY2023_1 = "cloustacks-discover-fy2023-1";
	public static final String CLOUDSTACKS_ONLY_BUSINESS_FY2023_1 = "cloudstacks-business-fy2023-1";

	public static final String CLOUDSTACKS_ONLY_ENTERPRISE_FY2023_1 = "cloudstacks-enterprise-fy2023-1";
}
