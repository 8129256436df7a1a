/*
 * Finds an installed business application's optional business-app.png image in its folder under
 * the business-apps directory, the same layout the DAO uses. Null means the file does not exist.
 */
package com.daltetra.dip.businessapps;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;

public class BusinessAppsImageService {

    public static final String IMAGE_FILENAME = "business-app.png";

    /**
     * Returns the file only when it exists as a regular file; otherwise returns null.
     */
    public static File getImage(String businessAppId) {
        File imageFile = getInstalledBusinessAppImageFile(businessAppId);
        if (imageFile.isFile()) {
            return imageFile;
        } else {
            return null;
        }
    }

    // Private methods to ensure safe paths

    private static final File baseDir = ApplicationConfigurator.getFile("business-apps");

    private static File getInstalledBusinessAppImageFile(String businessAppId) {
        return DKUFileUtils.getWithin(baseDir, businessAppId, IMAGE_FILENAME);
    }

}
