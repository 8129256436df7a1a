/*
 * Marker type for tile parameter objects; it declares no members.
 */
package com.daltetra.dip.dashboards.model;

public interface TileParams {}
