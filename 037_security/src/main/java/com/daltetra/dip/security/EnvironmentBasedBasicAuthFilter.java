/*
 * Guards requests with HTTP Basic authentication, checking them against one username and password
 * read from environment variables when the filter is constructed. The container must call init
 * first, which rejects either missing value. doFilter then decodes the Authorization header and
 * answers 401 with a Basic challenge when no credential is decoded or it does not match; only a
 * matching request is passed down the chain.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.security.auth.APIAuthUtilsBase;

import java.io.IOException;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class EnvironmentBasedBasicAuthFilter implements Filter {

    /**
     * Read once per filter instance; either value is null when its variable is unset, which init
     * checks.
     */
    private final String username = System.getenv("DKU_BASIC_AUTH_FILTER_USER");
    private final String password = System.getenv("DKU_BASIC_AUTH_FILTER_PASSWORD");
    private final String realm = "Protected";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Throwing from init keeps the container from putting the filter into service, so doFilter
        // never compares against null.
        if (username == null) {
            throw new ServletException("no username");
        }
        if (password == null) {
            throw new ServletException("no password");
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {

        // The casts assume an HTTP container; any other request type fails here with a
        // ClassCastException.
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        APIAuthUtilsBase.BasicCredential cred = APIAuthUtilsBase.decodeBasicAuthentication(request.getHeader("Authorization"));
        if (cred == null) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
            response.sendError(401, "no cred");
            return;
        }

        // Username and password must both match exactly; the constant is the receiver, so a null
        // decoded field simply fails the check.
        if (!(username.equals(cred.user) && password.equals(cred.password))) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
            response.sendError(401, "Bad credentials");
            return;
        }

        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {

    }
}
