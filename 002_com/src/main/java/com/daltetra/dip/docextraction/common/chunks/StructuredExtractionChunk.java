/*
 * Holds one piece of structured extraction output: its text, outline, source structure and page
 * range, plus a caption and image reference when it describes an image. The static helpers find
 * the folder that holds a chunk's images. The chunk's own image reference is used first. Otherwise
 * the parent structure is searched depth-first for the first image stored in a managed folder, and
 * the parent directory of that image's path is returned.
 */
package com.daltetra.dip.docextraction.common.chunks;

import com.daltetra.dip.docextraction.StructuredContent;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.utils.PathUtils;

import java.util.List;

public class StructuredExtractionChunk {
    public String fullContent;
    public List<String> outline;
    public StructuredContent parentStructure;
    public StructuredContent.PageRange pageRange;

    public String caption;
    public InputRefs.SingleImageRef imageRef;

    public static StructuredExtractionChunk build(String fullContent, List<String> outline, StructuredContent parentStructure, StructuredContent.PageRange pageRange) {
        StructuredExtractionChunk textChunk = new StructuredExtractionChunk();
        textChunk.fullContent = fullContent;
        textChunk.outline = outline;
        textChunk.parentStructure = parentStructure;
        textChunk.pageRange = pageRange;
        return textChunk;
    }

    /**
     * Builds the text part through build, then adds the image-only fields, so both factories set
     * the shared fields the same way.
     */
    public static StructuredExtractionChunk buildForImage(String fullContent, List<String> outline, StructuredContent parentStructure, StructuredContent.PageRange pageRange, String caption, InputRefs.SingleImageRef imageRef) {
        StructuredExtractionChunk captionedImageChunk = build(fullContent, outline, parentStructure, pageRange);
        captionedImageChunk.caption = caption;
        captionedImageChunk.imageRef = imageRef;
        return captionedImageChunk;
    }

    /**
     * Returns null when neither the own reference nor the parent structure yields a managed-folder
     * image.
     */
    public String getImagesCommonPrefixPath() {
        if (imageRef != null) {
            return getImagesPrefixPathFromImageRef(imageRef);
        } else {
            // No image ref of its own: fall back to the first image found in the parent structure
            return getImagesPrefixPathFromStructuredContent(parentStructure);
        }
    }

    /**
     * Children are visited in order and sections are searched recursively, so the first qualifying
     * image in document order wins. An image whose reference gives no path is skipped and the
     * search continues. A null structure, null content or no match gives null.
     */
    public static String getImagesPrefixPathFromStructuredContent(StructuredContent structuredContent) {
        if (structuredContent == null || structuredContent.content == null) {
            return null;
        }
        for (StructuredContent child : structuredContent.content) {
            if (child instanceof StructuredContent.Image img) {
                if (img.imageRef != null) {
                    String path = getImagesPrefixPathFromImageRef(img.imageRef);
                    if (path != null) {
                        return path;
                    }
                }
            }
            if (child instanceof StructuredContent.Section section) {
                String path = getImagesPrefixPathFromStructuredContent(section);
                if (path != null) {
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * Only managed-folder image references carry a path. Any other reference type, or null, fails
     * the instanceof check and gives null.
     */
    public static String getImagesPrefixPathFromImageRef(InputRefs.SingleImageRef imageRef) {
        if (imageRef instanceof InputRefs.SingleManagedFolderImageRef storedImg) {
            return PathUtils.getParent(storedImg.path);
        } else {
            return null;
        }
    }
}
