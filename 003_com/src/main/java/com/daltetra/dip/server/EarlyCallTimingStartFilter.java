package com.daltetra.dip.server;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

import org.apache.log4j.MDC;

/**
 * First filter of the chain: records when the call reached the backend, under the MDC key that
 * DKUControllerBase reads for the DKU-Call-BackendTime header, so that calls that do not go
 * through the tracing aspect are timed too. The key is cleared once the call is done, as the
 * thread serves other calls afterwards.
 */
public class EarlyCallTimingStartFilter implements Filter {
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        MDC.put("_apiCallStartTime", System.currentTimeMillis());
        try {
            chain.doFilter(request, response);
        } finally {
            MDC.remove("_apiCallStartTime");
        }
    }
}
