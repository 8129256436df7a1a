/*
 * Image view settings: on and default-view flags, a managed folder id, a path column, and nested
 * annotation parameters that pick one of two annotation types, a column and categories.
 */
package com.daltetra.dip.labeling;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

@UIModel
public class ImageViewSettings {
    public boolean enabled;
    public boolean defaultViewOnExplore;
    public String  managedFolderSmartId;
    public String  pathColumn;
    /**
     * Starts as an empty instance, so it is non-null on creation.
     */
    public AnnotationParams annotationParams = new AnnotationParams();

    public static enum AnnotationType {
        OBJECT_DETECTION, IMAGE_CLASSIFICATION
    }

    public static class AnnotationParams {
        public boolean enabled;
        public AnnotationType annotationType;
        public String annotationColumn;
        public List<String> annotationCategories;
    }
}
