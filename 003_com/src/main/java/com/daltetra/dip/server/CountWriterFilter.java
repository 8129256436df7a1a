package com.daltetra.dip.server;

import com.daltetra.common.server.CountingHttpServletResponseWrapper;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Hands each HTTP call on with its response wrapped in a CountingHttpServletResponseWrapper, so
 * that the bytes written back are counted whether the response is written through its stream or
 * its writer.
 */
public class CountWriterFilter implements Filter {
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (response instanceof HttpServletResponse) {
            chain.doFilter(request, new CountingHttpServletResponseWrapper((HttpServletResponse) response));
        } else {
            chain.doFilter(request, response);
        }
    }
}
