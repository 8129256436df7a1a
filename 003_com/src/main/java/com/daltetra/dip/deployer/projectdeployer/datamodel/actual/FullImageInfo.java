/*
 * Image info that adds a hash, an uploaded flag and a default color to BasicImageInfo.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.actual;

import com.daltetra.dip.deployer.projectdeployer.datamodel.config.BasicImageInfo;

public class FullImageInfo extends BasicImageInfo {

    public long objectImgHash;

    public boolean isUploadedImg;

    public String defaultImgColor;
}
