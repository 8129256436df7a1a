/*
 * Maps file extensions to MIME types and, for images only, MIME types back to extensions.
 * fromExtension sends the extension through the private switch and pairs the match with the
 * extension exactly as the caller gave it. fromMimeType has its own switch that returns a fixed
 * extension for each type. Both return null instead of throwing when the input is null or unknown.
 */
package com.daltetra.dip.files;

public class MimeTypeUtils {

    /**
     * Lowercases before matching, so "PNG" and "png" both give "image/png". The extension must
     * have no leading dot: ".png" reaches the default and gives null. "tar.gz" matches only when
     * passed as one whole string. A null argument would throw on toLowerCase, so fromExtension
     * checks for null before calling this.
     */
    private static String getRawMimeType(String ext) {
        switch (ext.toLowerCase()) {
            // Documents
            case "txt":
                return "text/plain";
            case "html":
            case "htm":
                return "text/html";
            // Code files
            case "py":
                return "text/x-python";
            case "jl":
                return "text/x-julia";
            case "r":
                return "text/x-rsrc";
            case "scala":
                return "text/x-scala";
            case "sh":
                return "text/x-sh";
            case "sql":
                return "text/x-sql";
            case "md":
                return "text/x-markdown";
            // Data files
            case "csv":
                return "text/csv";
            case "json":
                return "application/json";
            // Other files
            case "js":
                return "application/javascript";
            case "jar":
                return "application/java-archive";
            case "pdf":
                return "application/pdf";
            case "xml":
                return "application/xml";
            // Archives
            case "tar":
                return "application/x-tar";
            case "bz":
                return "application/x-bzip";
            case "zip":
                return "application/zip";
            case "gz":
            case "tar.gz":
                return "application/x-gzip";
            // Image files
            case "bmp":
                return "image/bmp";
            case "gif":
                return "image/gif";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "webp":
                return "image/webp";
            case "svg":
                return "image/svg+xml";
            case "tiff":
                return "image/tiff";
            // Microsoft Office files
            case "doc":
                return "application/msword";
            case "docx":
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            // An unknown extension yields null, which fromExtension passes on as a null MimeType.
            default:
                return null;
        }
    }

    /**
     * Holds a MIME type and an extension in public, mutable fields. The no-argument constructor
     * leaves both fields null.
     */
    public static class MimeType {
        public String mimeType;
        public String extension;

        public MimeType() {}

        public MimeType(String mimeType, String extension) {
            this.mimeType = mimeType;
            this.extension = extension;
        }
    }

    /**
     * The stored extension keeps the caller's casing: "JPG" gives ("image/jpeg", "JPG").
     */
    public static MimeType fromExtension(String ext) {
        if (ext == null) return null;
        String raw = getRawMimeType(ext);
        if (raw == null) return null;
        return new MimeType(raw, ext);
    }

    /**
     * Only image types are recognised, so this is not the inverse of getRawMimeType. "image/jpg"
     * is accepted as an alias and normalised to "image/jpeg". JPEG always maps to "jpg", never
     * "jpeg". The returned type is the canonical lowercase string, not the caller's input.
     */
    public static MimeType fromMimeType(String mimeType) {
        if (mimeType == null) return null;
        switch (mimeType.toLowerCase()) {
            case "image/png": return new MimeType("image/png", "png");
            case "image/jpeg": case "image/jpg": return new MimeType("image/jpeg", "jpg");
            case "image/gif": return new MimeType("image/gif", "gif");
            case "image/bmp": return new MimeType("image/bmp", "bmp");
            case "image/webp": return new MimeType("image/webp", "webp");
            case "image/svg+xml": return new MimeType("image/svg+xml", "svg");
            case "image/tiff": return new MimeType("image/tiff", "tiff");
            default: return null;
        }
    }
}
