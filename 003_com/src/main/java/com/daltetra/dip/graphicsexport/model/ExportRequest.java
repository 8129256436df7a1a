/*
 * Mutable holder of optional export settings; width and height are Integer, so either may be null.
 */
package com.daltetra.dip.graphicsexport.model;

public class ExportRequest {
    public String paperSize;
    public String orientation;
    public String fileType;
    public Integer width;
    public Integer height;

    public ExportRequest() {
    }
}
