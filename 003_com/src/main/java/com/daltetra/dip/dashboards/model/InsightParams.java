/*
 * Marker type for insight parameter objects; it declares no members.
 */
package com.daltetra.dip.dashboards.model;

public interface InsightParams {}
