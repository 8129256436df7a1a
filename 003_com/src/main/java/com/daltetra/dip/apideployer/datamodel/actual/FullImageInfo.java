/*
 * Adds an image hash, an uploaded flag and a default color to the basic image info.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.dip.apideployer.datamodel.config.BasicImageInfo;

public class FullImageInfo extends BasicImageInfo {
    public long objectImgHash;
    public boolean isUploadedImg;
    public String defaultImgColor;
}
