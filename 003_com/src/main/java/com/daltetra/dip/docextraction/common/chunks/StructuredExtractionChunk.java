/*
 * Holds one chunk of extracted document content: its text, the heading outline leading to it, the
 * parent structure node and its page range, plus a caption and image reference for image chunks.
 * build fills the shared fields, and buildForImage calls build and then adds the image fields.
 * getImagesCommonPrefixPath finds the folder that holds images. It uses the chunk's own image
 * reference when one is set. Otherwise it searches the parent structure for the first image that
 * yields a path.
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
    public String caption; // Only relevant for images
    public InputRefs.SingleImageRef imageRef; // Only relevant for images

    public static StructuredExtractionChunk build(String fullContent, List<String> outline, StructuredContent parentStructure, StructuredContent.PageRange pageRange) {
        StructuredExtractionChunk textChunk = new StructuredExtractionChunk();

        textChunk.fullContent = fullContent;
        textChunk.outline = outline;
        textChunk.parentStructure = parentStructure;
        textChunk.pageRange = pageRange;
        return textChunk;
    }

    /**
     * Goes through build so the shared fields are set the same way for both kinds; a non-null
     * imageRef later makes StructuredRuleChunk.buildFromExtractionChunk produce an image rule
     * chunk.
     */
    public static StructuredExtractionChunk buildForImage(String fullContent, List<String> outline, StructuredContent parentStructure, StructuredContent.PageRange pageRange, String caption, InputRefs.SingleImageRef imageRef) {
        StructuredExtractionChunk textChunk = StructuredExtractionChunk.build(fullContent, outline, parentStructure, pageRange);
        textChunk.caption = caption;
        textChunk.imageRef = imageRef;
        return textChunk;
    }

    /**
     * When imageRef is set its result is returned as is, even null, with no fallback to searching
     * parentStructure.
     */
    public String getImagesCommonPrefixPath() {
        if (imageRef != null) {
            return getImagesPrefixPathFromImageRef(imageRef);
        } else {
            return getImagesPrefixPathFromStructuredContent(parentStructure);

        }
    }

    /**
     * Depth-first in content order, recursing only into Section children; returns null for a null
     * structure, null content or no match. Example: content [Section[Image x/y.png], Image
     * z/w.png] returns the parent of x/y.png, because the section comes first.
     */
    public static String getImagesPrefixPathFromStructuredContent(StructuredContent structuredContent) {
        if (structuredContent == null || structuredContent.content == null) {
            return null;
        }
        for (StructuredContent child : structuredContent.content) {
            // Images without a ref are skipped, and a ref that yields null does not stop the
            // search.
            if (child instanceof StructuredContent.Image img && img.imageRef != null) {
                String path = getImagesPrefixPathFromImageRef(img.imageRef);
                if (path != null) {
                    return path;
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
     * Only managed-folder image refs give a path, the parent of the stored path as returned by
     * PathUtils.getParent; every other ref kind gives null.
     */
    public static String getImagesPrefixPathFromImageRef(InputRefs.SingleImageRef imageRef) {
        if (imageRef instanceof InputRefs.SingleManagedFolderImageRef storedImg) {
            return PathUtils.getParent(storedImg.path);
        }
        return null;
    }
}
