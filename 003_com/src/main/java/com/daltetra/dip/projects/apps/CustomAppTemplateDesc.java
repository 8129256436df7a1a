/*
 * Describes one plugin app template: a transient id, component metadata with category, and four
 * image filenames that CustomAppTemplatesService resolves inside the owning plugin's resource
 * folder.
 */
package com.daltetra.dip.projects.apps;

import com.daltetra.dip.coremodel.DkuComponentMetadataWithCategory;
import com.daltetra.dip.utils.JSON;

public class CustomAppTemplateDesc  {
    @JSON.FileTransient
    public String id;
    
    public DkuComponentMetadataWithCategory meta;
    
    public String appFullImageFilename, appImageFilename, appInstanceImageFilename, appBannerFilename;
}
