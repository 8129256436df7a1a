package com.daltetra.dip.server;

import org.springframework.web.multipart.support.StandardServletMultipartResolver;

/**
 * The multipart resolver of the backend: the dispatcher servlet's "multipartResolver" bean, also
 * used directly by the kernel intercom servlet to read uploads. Parts are read through the servlet
 * container's own multipart support (the servlet's MultipartConfigElement).
 */
public class DkuStandardServletMultipartResolver extends StandardServletMultipartResolver {
}
