/*
 * Maps a file extension to a MIME type string through a case-insensitive lookup, then wraps that
 * string with the extension in a small holder. fromExtention is the entry point; it returns null
 * for null or unrecognised extensions, so callers must check the result.
 */
package com.daltetra.dip.files;

public class MimeTypeUtils {

    private static String getRawMimeType(String ext) {

        // Lowercasing first lets "PNG" and "png" both reach "image/png"; a null ext must be kept
        // out by the caller, as fromExtention does.
        switch (ext.toLowerCase()) {
        // text
        case "txt":
            return "text/plain";
        case "html":
        case "htm":
            return "text/html";
        case "py":
            return "text/x-python";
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
        case "csv":
            return "text/csv";

        // application
        case "json":
            return "application/json";
        case "js":
            return "application/javascript";
        case "jar":
            return "application/java-archive";
        case "pdf":
            return "application/pdf";
        case "xml":
            return "application/xml";
        case "tar":
            return "application/x-tar";
        case "bz":
            return "application/x-bzip";
        case "zip":
            return "application/zip";
        case "gz":
        // Matches only when the caller passes the whole compound suffix "tar.gz"; a bare "gz"
        // lands on the same type.
        case "tar.gz":
            return "application/x-gzip";

        // images
        case "bmp":
            return "image/bmp";
        case "gif":
            return "image/gif";
        case "jpg":
        case "jpeg":
            return "image/jpeg";
        case "png":
            return "image/png";
        case "svg":
            return "image/svg+xml";
        case "tiff":
            return "image/tiff";
        }
        // Any extension not listed falls through to null.
        return null;
    }

    public static MimeType fromExtention(String ext) {
        if (ext == null) {
            return null;
        }

        String raw = getRawMimeType(ext);
        if (raw == null) {
            return null;
        }
        // The extension is kept as passed, so "JPG" yields mimeType "image/jpeg" with extension
        // "JPG".
        return new MimeType(raw, ext);
    }

    public static class MimeType {
        public String mimeType;
        public String extension;

        /**
         * Leaves both fields null.
         */
        public MimeType() {
        }

        public MimeType(String mimeType, String extension) {
            this.mimeType = mimeType;
            this.extension = extension;
        }
    }
}
