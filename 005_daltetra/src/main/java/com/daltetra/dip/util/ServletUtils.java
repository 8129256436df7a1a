package com.daltetra.dip.util;

import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletHolder;
import com.daltetra.dss.shadelib.org.eclipse.jetty.websocket.api.UpgradeRequest;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.ContentDisposition;

public class ServletUtils {

    /**
     * Name is everything up to '=', value everything up to the next ';', then an optional ';' and
     * one whitespace are consumed. For example, "a=1; b=x y" gives a -> "1" and b -> "x y".
     */
    private static final Pattern COOKIE_PATTERN = Pattern.compile("([^=]+)=([^\\;]*);?\\s?");

    public static Map<String, String> parseCookies(String headerLine) {
        Map<String, String> ret = new HashMap<>();
        // No Cookie header at all
        if (headerLine == null) {
            return ret;
        }
        java.util.regex.Matcher matcher = COOKIE_PATTERN.matcher(headerLine);
        // If a name appears twice, the later value overwrites the earlier one.
        while (matcher.find()) {
            ret.put(matcher.group(1), matcher.group(2));
        }
        return ret;
    }

    public static Map<String, String> parseCookies(HttpServletRequest req) {
        Map<String, String> ret = new HashMap<>();
        // getCookies() returns null, not an empty array, when the request carries no cookies.
        if ( req.getCookies() != null ) {
            for ( Cookie c : req.getCookies()) {
                ret.put(c.getName(), c.getValue());
            }
        }
        return ret;
    }

    public static Map<String, String> parseCookies(UpgradeRequest req) {
        String cookieHeader = req.getHeader("Cookie");
        return parseCookies(cookieHeader);
    }

    /**
     * Creates a servlet context using UTF-8 as default request and response encoding.
     *
     * @param maxFormContentSize maximum form size upto which a POST request is parsed and stored in request.getParameter()
     * @return updated servlet context
     */
    public static ServletContextHandler createServletContext(int maxFormContentSize, String contextPath) {
        ServletContextHandler sch = new ServletContextHandler();
        sch.setDefaultRequestCharacterEncoding("UTF-8");
        sch.setDefaultResponseCharacterEncoding("UTF-8");
        sch.setMaxFormContentSize(maxFormContentSize);
        sch.setContextPath(contextPath);
        return sch;
    }

    public static void addMultiPartElementConfig(ServletHolder sh, File location, int fileSizeThreshold) {
        ServletHolder.Registration registration = sh.getRegistration();
        MultipartConfigElement multipartConfigElement = getMultipartConfigElement(location, fileSizeThreshold);
        registration.setMultipartConfig(multipartConfigElement);

    }

    public static MultipartConfigElement getMultipartConfigElement(File location, int fileSizeThreshold) {
        String uploadLocation = location.getAbsolutePath();
        // Long.MAX_VALUE for both size limits means uploads are not capped by size. Parts larger
        // than fileSizeThreshold are written under uploadLocation instead of being held in memory.
        return new MultipartConfigElement(uploadLocation,
                                             Long.MAX_VALUE, // File size limit per file
                                             Long.MAX_VALUE, // Total file size limit for all files in a single request
                                             fileSizeThreshold); // File size limit to handle in memory
    }

    public enum ContentDispositionType {
        ATTACHMENT, INLINE,
        ;
    }

    /**
     * Set a Content-Disposition header on the response
     *
     * @param resp the response on which to set the header
     * @param dispositionType INLINE or ATTACHMENT
     * @param filename the file name, or a blank value for none
     */
    public static void setContentDispositionHeader(HttpServletResponse resp, ContentDispositionType dispositionType, String filename) {
        Preconditions.checkNotNull(dispositionType, "Disposition type cannot be null");

        ContentDisposition.Builder attachment = switch (dispositionType) {
            case ATTACHMENT -> ContentDisposition.attachment();
            case INLINE -> ContentDisposition.inline();
        };

        // Names made only of RFC 5987 attr-chars go out as a plain filename parameter. Any other
        // name, including one with spaces or non-ASCII letters, gets UTF-8 and so the encoded
        // filename* form.
        Charset charset = isRfc5987AsciiSafe(filename) ? StandardCharsets.US_ASCII : StandardCharsets.UTF_8;
        // A null, empty or whitespace-only name produces a header with no filename parameter.
        ContentDisposition contentDisposition = attachment.filename(StringUtils.isBlank(filename) ? null : filename, charset).build();
        resp.setHeader("Content-Disposition", contentDisposition.toString());
    }

    private static boolean isRfc5987AsciiSafe(String s) {
        return s != null && RFC5987_UNENCODED_ACCEPTED_STRING.matcher(s).matches();
    }

    /**
     * This is exactly the RFC 5987 attr-char set. The empty string matches, but blank names are
     * dropped before this matters.
     */
    private static final Pattern RFC5987_UNENCODED_ACCEPTED_STRING = Pattern.compile("^[A-Za-z0-9!#$&+\\-.^_`|~]*$");

}
