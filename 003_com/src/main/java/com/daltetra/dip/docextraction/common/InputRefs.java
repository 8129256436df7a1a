/*
 * References to an input document and to sets of images, each in a form selected by a JSON type
 * tag. DocumentRef subclasses point to a managed-folder file, a temporary file, an uploaded
 * multipart file or inline content, and each answers getFilePath its own way. ImagesRef and
 * SingleImageRef likewise either point into a managed folder or carry images inline.
 * ManagedFolderDocumentRefWithMetadata adds a security token and user metadata and compares
 * instances by hashes of these, so one built from raw values equals one rebuilt from stored
 * hashes.
 */
package com.daltetra.dip.docextraction.common;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.ExtractedData;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2py.annotations.PyModel;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.web.multipart.MultipartFile;

public class InputRefs {

    /**
     * Private so the class is never instantiated; it only groups the nested reference types.
     */
    private InputRefs() {
    }

    @PolyJSON({@Mapping(type = "managed_folder", value = ManagedFolderDocumentRef.class),
            @Mapping(type = "tmp_file", value = TmpDocumentRef.class),
            @Mapping(type = "local_file", value = LocalFileDocumentRef.class),
            @Mapping(type = "inline_document", value = InlineDocumentRef.class)})
    @PyModel
    abstract public static class DocumentRef {
        public String mimeType;

        // Returns the file path for a managed-folder file, the original name for a temporary file,
        // the upload's original filename for a multipart file, and "" for inline content.
        public abstract String getFilePath();
    }

    @PyModel
    @PartOfPublicAPI
    public static class ManagedFolderDocumentRef extends DocumentRef {
        public String filePath;
        @SerializedName(value = "managedFolderRef", alternate = "managedFolderId")
        public String managedFolderRef;
        /**
         * fileSize and fileLastModified stay 0 when the ref is built from a plain path string.
         */
        public long fileSize;
        public long fileLastModified;

        @Override
        public String getFilePath() {
            return filePath;
        }

        public ManagedFolderDocumentRef() {
        }

        /**
         * Captures the size and last-modified time at construction, so equals can tell apart two
         * versions of the same path.
         */
        public ManagedFolderDocumentRef(String managedFolderRef, FSPath document) {
            this.managedFolderRef = managedFolderRef;
            this.filePath = document.path();
            this.fileSize = document.getSize();
            this.fileLastModified = document.getLastModified();
        }

        public ManagedFolderDocumentRef(String managedFolderRef, String filePath) {
            this.managedFolderRef = managedFolderRef;
            this.filePath = filePath;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ManagedFolderDocumentRef other = (ManagedFolderDocumentRef) o;
            // Identity is path, size and modification time only. managedFolderRef and mimeType are
            // ignored, so the same path in two folders with equal size and time compares equal.
            return Objects.equals(filePath, other.filePath) && Objects.equals(fileSize, other.fileSize)
                    && Objects.equals(fileLastModified, other.fileLastModified);
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, so equal refs always hash alike.
            return Objects.hash(filePath, fileSize, fileLastModified);
        }
    }

    @PyModel
    public static class ManagedFolderDocumentRefWithMetadata {
        public ManagedFolderDocumentRef documentRef;
        public String securityToken;
        /**
         * The hashes are final and computed once in the constructor; changing securityToken or
         * userMetadata later does not update them.
         */
        final public String securityTokenHash;
        public Map<String, String> userMetadata;
        final public String userMetadataHash;
        final public ExtractedData.ExtractedDataStatus extractionStatus;

        public ManagedFolderDocumentRefWithMetadata(ManagedFolderDocumentRef documentRef, String securityToken, Map<String, String> userMetadata) {
            this.documentRef = documentRef;
            this.securityToken = securityToken;
            this.userMetadata = userMetadata;
            this.securityTokenHash = computeSecurityTokenHash(this.securityToken);
            this.userMetadataHash = computeMetadataHash(this.userMetadata);
            // extractionStatus is null for instances built from raw values.
            this.extractionStatus = null;
        }

        // Built from already hashed token and metadata, without the raw values
        public ManagedFolderDocumentRefWithMetadata(ManagedFolderDocumentRef documentRef, String securityTokenHash, String userMetadataHash, String extractionStatus) {
            this.documentRef = documentRef;
            this.securityToken = null;
            this.userMetadata = null;
            this.securityTokenHash = securityTokenHash;
            this.userMetadataHash = userMetadataHash;
            // valueOf throws IllegalArgumentException for an unknown status name and
            // NullPointerException for null.
            this.extractionStatus = ExtractedData.ExtractedDataStatus.valueOf(extractionStatus);
        }

        private static String computeSecurityTokenHash(String securityToken) {
            // A null or empty string, or a JSON set with no elements, all yield a null hash.
            if (securityToken == null || securityToken.isEmpty()) {
                return null;
            }
            final TypeToken<Set<String>> token_type = new TypeToken<Set<String>>() {
            };
            // The token is parsed as a JSON array of strings into a set, so duplicates collapse.
            // Set.hashCode sums the element hashes, so order does not matter: ["a","b"] and
            // ["b","a","a"] hash the same.
            Set<String> tokensSet = JSON.parse(securityToken, token_type);
            if (tokensSet.isEmpty()) {
                return null;
            }
            return String.valueOf(tokensSet.hashCode());
        }

        private static String computeMetadataHash(Map<String, String> userMetadata) {
            if (userMetadata == null || userMetadata.isEmpty()) {
                return null;
            }
            // Map.hashCode depends only on the entries, not on the map implementation; an empty
            // map gives null instead.
            return String.valueOf(userMetadata.hashCode());
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ManagedFolderDocumentRefWithMetadata other = (ManagedFolderDocumentRefWithMetadata) o;
            // Compares the document ref and the two hashes only; raw values and extractionStatus
            // do not affect equality.
            return Objects.equals(documentRef, other.documentRef) &&
                    Objects.equals(securityTokenHash, other.securityTokenHash) &&
                    Objects.equals(userMetadataHash, other.userMetadataHash);
        }

        @Override
        public int hashCode() {
            return Objects.hash(documentRef, securityTokenHash, userMetadataHash);
        }
    }

    @PyModel
    public static class TmpDocumentRef extends DocumentRef {
        public String tmpFileName;
        public String originalFileName;

        @Override
        public String getFilePath() {
            // Returns the original upload name, not tmpFileName.
            return originalFileName;
        }
    }

    @PyModel
    public static class LocalFileDocumentRef extends DocumentRef {
        public MultipartFile multipartFile;

        @Override
        public String getFilePath() {
            // multipartFile must be non-null here.
            return multipartFile.getOriginalFilename();
        }
    }

    @PyModel
    public static class InlineDocumentRef extends DocumentRef {
        public enum ContentType {
            PLAIN_TEXT,
            BASE64_BYTES;
        }

        public String content;
        public ContentType contentType;

        public InlineDocumentRef() {
        }

        public InlineDocumentRef(String content, ContentType contentType) {
            this.content = content;
            this.contentType = contentType;
        }

        @Override
        public String getFilePath() {
            // Inline content has no path, so callers get an empty string rather than null.
            return "";
        }
    }

    @PolyJSON({@Mapping(type = "inline", value = InlineImagesRef.class),
            @Mapping(type = "managed_folder", value = ManagedFolderImagesRef.class)})
    @PyModel
    abstract public static class ImagesRef {
        abstract public Integer getImageCount();
    }

    @PolyJSON({@Mapping(type = "inline", value = SingleInlineImage.class),
            @Mapping(type = "managed_folder", value = SingleManagedFolderImageRef.class)})
    @PyModel
    abstract public static class SingleImageRef {
    }

    @PyModel
    public static class InlineImagesRef extends ImagesRef {
        /**
         * Starts as an empty list, so getImageCount returns 0 instead of failing when no images
         * were added.
         */
        public List<SingleInlineImage> inlineImages = new ArrayList<>();

        @Override
        public Integer getImageCount() {
            return inlineImages.size();
        }
    }

    @PyModel
    @PartOfPublicAPI
    public static class ManagedFolderImagesRef extends ImagesRef {
        @SerializedName(value = "managedFolderRef", alternate = "managedFolderId")
        public String managedFolderRef;
        public String commonPrefixPath;
        public List<String> imagesPaths = new ArrayList<>();

        @Override
        public Integer getImageCount() {
            return imagesPaths.size();
        }
    }

    @PyModel
    public static class SingleManagedFolderImageRef extends SingleImageRef {
        @SerializedName(value = "managedFolderRef", alternate = "managedFolderId")
        public String managedFolderRef;
        public String path;

        public SingleManagedFolderImageRef() {

        }

        public SingleManagedFolderImageRef(String managedFolderRef, String path) {
            this.managedFolderRef = managedFolderRef;
            this.path = path;
        }
    }

    @PyModel
    public static class SingleInlineImage extends SingleImageRef {
        public String content;
        /**
         * May be null when the image type is not known.
         */
        public @Nullable String mimeType;

        public SingleInlineImage() {
        }

        public SingleInlineImage(String content, @Nullable String mimeType) {
            this.content = content;
            this.mimeType = mimeType;
        }
    }
}
