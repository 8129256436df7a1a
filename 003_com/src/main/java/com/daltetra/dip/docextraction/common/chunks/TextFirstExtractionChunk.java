package com.daltetra.dip.docextraction.common.chunks;

import com.daltetra.dip.docextraction.Content;
import com.daltetra.dip.docextraction.common.AssetsStoragePaths;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.utils.PathUtils;

import java.util.List;

/**
 * A chunk produced by text-first extraction.
 *
 * It holds the full content, the outline, the parent structure and the page range of the chunk,
 * plus an optional caption and image reference when the chunk describes an image.
 */
public class TextFirstExtractionChunk {
    public String fullContent;
    public List<String> outline;
    public Content parentStructure;
    public Content.PageRange pageRange;

    public String caption;
    public InputRefs.SingleImageRef imageRef; // optional

    private TextFirstExtractionChunk() {
    }

    public static TextFirstExtractionChunk build(String fullContent, List<String> outline, Content parentStructure, Content.PageRange pageRange) {
        TextFirstExtractionChunk textChunk = new TextFirstExtractionChunk();
        textChunk.fullContent = fullContent;
        textChunk.outline = outline;
        textChunk.parentStructure = parentStructure;
        textChunk.pageRange = pageRange;
        return textChunk;
    }

    public static TextFirstExtractionChunk buildForImage(String fullContent, List<String> outline, Content parentStructure, Content.PageRange pageRange,
                                                         String caption, InputRefs.SingleImageRef imageRef) {
        TextFirstExtractionChunk captionedImageChunk = build(fullContent, outline, parentStructure, pageRange);
        captionedImageChunk.caption = caption;
        captionedImageChunk.imageRef = imageRef;
        return captionedImageChunk;
    }


    /**
     * Walks the structure recursively and records the parent path of stored images and tables. A
     * null structure or null content gives empty paths. Within one level, a later image or table
     * overwrites the path set by an earlier one.
     */
    public static AssetsStoragePaths collectStoredAssetsPrefixPaths(Content parentStructure) {
        AssetsStoragePaths paths = new AssetsStoragePaths();

        if (parentStructure == null || parentStructure.content == null) return paths;

        for (Content child: parentStructure.content) {
            if (child instanceof Content.Image img && img.imageRef != null) {
                String imagePath = getImagesPrefixPathFromImageRef(img.imageRef);
                if (imagePath != null) paths.images = imagePath;
            }

            if (child instanceof Content.Table table && table.tableId != null) {
                // We assume that storage layer stored table files under a dedicated prefix path
                paths.tables = PathUtils.getParent(table.tableId);
            }

            if (child instanceof Content.Section section) {
                // Sections hold nested content, so this recursion reaches images and tables at any
                // depth.
                paths.merge(collectStoredAssetsPrefixPaths(section));
            }
        }

        return paths;
    }

    /**
     * Only managed-folder image refs carry a storage path. Any other ref type gives null, so
     * callers must accept a null prefix.
     */
    public static String getImagesPrefixPathFromImageRef(InputRefs.SingleImageRef imageRef) {
        if (imageRef instanceof InputRefs.SingleManagedFolderImageRef storedImg) {
            // We assume that storage layer stored images files under a dedicated prefix path
            return PathUtils.getParent(storedImg.path);
        }

        return null;
    }


    /**
     * An image chunk reports only its own image prefix, with no tables path, and ignores the
     * parent structure. The image path can be null when the ref is not a managed-folder ref.
     */
    public AssetsStoragePaths getStoredAssetsCommonPrefixPaths() {
        if (imageRef != null) {
            String path = getImagesPrefixPathFromImageRef(imageRef);
            return new AssetsStoragePaths(path, null);
        }

        return collectStoredAssetsPrefixPaths(parentStructure);
    }
}
