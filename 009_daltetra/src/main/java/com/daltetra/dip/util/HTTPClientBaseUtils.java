/*
 * Static HTTP helpers for both client and server sides. They build form-encoded POST requests and
 * choose a local file name for a downloaded response. They also read Basic and Bearer credentials
 * from a servlet request's Authorization header and stream a file back as a zip download. Choosing
 * a file name falls back step by step: Content-Disposition, then Content-Type, then the URL's last
 * path segment, then a fixed default.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dss.shadelib.org.apache.http.Header;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicNameValuePair;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.ParameterParser;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HTTPClientBaseUtils {

    private static Logger logger = Logger.getLogger("dip.http.utils");

    /**
     * post is set only by newFormEncodedPost, and get dereferences it, so instances must come from
     * that factory.
     */
    public static class FormEncodedPostHelper {
        HttpPost post;
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();

        public FormEncodedPostHelper with(String name, String value) {
            pairs.add(new BasicNameValuePair(name, value));
            return this;
        }

        public HttpPost get() {
            try {
                // The entity is rebuilt from every pair collected so far, UTF-8 encoded, so more
                // with calls followed by get still include all fields.
                post.setEntity(new UrlEncodedFormEntity(pairs, "utf8"));
            } catch (UnsupportedEncodingException e) {
                throw new Error("The impossible happened", e);
            }
            return post;
        }
    }

    public static FormEncodedPostHelper newFormEncodedPost(String uri) {
        FormEncodedPostHelper ret = new FormEncodedPostHelper();
        ret.post = new HttpPost(uri);
        return ret;
    }

    /**
     * Returns null when the header is null or lacks a filename parameter, and an empty string when
     * filename has no value. Names are lowercased by the parser, so FileName also matches. For
     * example, attachment; filename=report.csv yields report.csv.
     */
    public static String getFileName(String pContentDisposition) {
        String fileName = null;

        if (pContentDisposition != null) {
            ParameterParser parser = new ParameterParser();
            parser.setLowerCaseNames(true);
            Map<String, String> params = parser.parse(pContentDisposition, ';');
            if (params.containsKey("filename")) {
                fileName = params.get("filename");
                if (fileName != null) {
                    fileName = fileName.trim();
                } else {
                    fileName = "";
                }
            }
        }
        return fileName;
    }

    public static String getFileName(String url, HttpResponse resp, boolean preferLastChunk) {

        Header header = resp.getLastHeader("Content-Disposition");
        if (header != null) {
            final String attachmentName = getFileName(header.getValue());
            if (!StringUtils.isBlank(attachmentName)) {
                return attachmentName;
            }
        }

        final Header ctHeader = resp.getLastHeader("Content-Type");
        if (!preferLastChunk && ctHeader != null) {
            final String ctHeaderValue = ctHeader.getValue();
            final String name = makeFileNameFromContentType(ctHeaderValue);
            if (name != null) {
                return name;
            }
        }

        // split drops trailing empty strings, so for a URL ending in a slash the segment before it
        // is used. Without preferLastChunk the segment counts only if it contains a dot.
        final String[] chunks = url.split("/");
        if (chunks.length > 1) {
            final String lastChunk = chunks[chunks.length - 1];
            if (preferLastChunk || lastChunk.contains(".")) {
                return makeFileNameFromChunk(lastChunk);
            }
        }

        if (preferLastChunk && ctHeader != null) {
            final String ctHeaderValue = ctHeader.getValue();
            final String name = makeFileNameFromContentType(ctHeaderValue);
            if (name != null) {
                return name;
            }
        }
        return "out.dat";
    }

    /**
     * Only three archive types map to a name, compared ignoring case. Any other value, including
     * one carrying parameters such as a charset, gives null.
     */
    private static String makeFileNameFromContentType(String contentType) {
        if ("application/x-zip-compressed".equalsIgnoreCase(contentType)) {
            return "out.zip";
        }
        if ("application/zip".equalsIgnoreCase(contentType)) {
            return "out.zip";
        }
        if ("application/x-gzip".equalsIgnoreCase(contentType)) {
            return "out.gz";
        }
        return null;
    }

    public static String makeFileNameFromChunk(String chunk) {
        // First cuts everything from the first question mark, then turns each character other than
        // a letter, digit, dash, underscore or dot into an underscore. For example, my
        // file.csv?x=1 becomes my_file.csv.
        return chunk.replaceAll("\\?.*$", "").replaceAll("[^A-Za-z0-9\\-_\\.]", "_");
    }

    public static class LoginPassword {
        public String login;
        public String password;
        public LoginPassword() {
        }
        public LoginPassword(String login, String password) {
            this.login = login;
            this.password = password;
        }

    }
    /**
     * Returns null without a Basic header. Otherwise the base64 part is decoded as UTF-8 and split
     * at the first colon only, so bob:a:b gives login bob and password a:b. A missing colon or any
     * decoding error ends as DKUSecurityException.
     */
    public static LoginPassword decodeAuth(HttpServletRequest req) throws DKUSecurityException {
        String authorizationHeader = req.getHeader("Authorization");
        if (authorizationHeader != null && authorizationHeader.startsWith("Basic")) {
            String b64 = authorizationHeader.substring("Basic".length()).trim();
            try {
                String credentials = new String(Base64.decodeBase64(b64), "utf8");
                if (!credentials.contains(":")) {
                    throw new DKUSecurityException("Malformed Authentication header");
                }
                String[] chunks = credentials.split(":", 2);
                return new LoginPassword(chunks[0], chunks[1]);
            } catch (Exception e) {
                throw new DKUSecurityException("Malformed Authentication header", e);
            }
        }
        return null;
    }

    /**
     * Unlike decodeAuth, the prefix includes the space. The token is returned trimmed and
     * undecoded, or null when absent.
     */
    public static String decodeBearerAuth(HttpServletRequest req) throws DKUSecurityException {
        String authorizationHeader = req.getHeader("Authorization");
        if (authorizationHeader != null && authorizationHeader.startsWith("Bearer ")) {
            return authorizationHeader.substring("Bearer ".length()).trim();
        }
        return null;
    }

    /**
     * Status and headers are set before any body bytes are copied. The file stream is closed by
     * try-with-resources, while the response output stream is not closed here.
     */
    public static void sendArchiveDownload(File f, HttpServletResponse resp) throws IOException {
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("application/zip");
        resp.setHeader("Content-Disposition", "attachement;filename=\"" + f.getName() + "\"");
        resp.setHeader("Content-Length", "" + f.length());
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
            IOUtils.copy(bis, resp.getOutputStream());
        }
    }

    /**
     * Protected constructor, since the class is used through its static members.
     */
    protected HTTPClientBaseUtils() {
    }
}
