/*
 * Configuration entry of type custom-page-order holding an ordered list of custom page ids.
 */
package com.daltetra.gh.core.models.configuration;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class CustomPageOrderGovernConfiguration extends GovernConfiguration {

	public static final String TYPE = "custom-page-order";

	public List<String> customPageIds = new ArrayList<>();

	/**
	 * Copies the given ids into a new list so later changes to the caller's list do not leak in;
	 * null keeps the empty default list.
	 */
	public static CustomPageOrderGovernConfiguration build(@Nullable List<String> customPageIds) {
		CustomPageOrderGovernConfiguration customPageOrderGovernConfiguration = new CustomPageOrderGovernConfiguration();
		if (customPageIds != null) {
			customPageOrderGovernConfiguration.customPageIds = new ArrayList<>(customPageIds);
		}
		return customPageOrderGovernConfiguration;
	}
}
