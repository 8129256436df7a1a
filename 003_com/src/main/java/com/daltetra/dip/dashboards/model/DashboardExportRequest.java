/*
 * Plain mutable holder of export settings, with no validation or defaults.
 */
package com.daltetra.dip.dashboards.model;

public class DashboardExportRequest {
    public String paperSize;
    public String orientation;
    public String fileType;
    /**
     * These are boxed Integers, so each field stays null until it is set.
     */
    public Integer width;
    public Integer height;
    public Integer slideIndex;
}
