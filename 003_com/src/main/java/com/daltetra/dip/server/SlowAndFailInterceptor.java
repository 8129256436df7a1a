/*
 * Test hook driven by two static switches. When failCalls is set, each request whose URI lacks
 * "/slow-fail" is rejected with 503 before its handler runs. A positive callsDelay pauses each
 * request after its handler has run.
 */
package com.daltetra.dip.server;

import com.daltetra.dip.utils.DKUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class SlowAndFailInterceptor implements HandlerInterceptor {
    /**
     * Passed to DKUtils.unsafeSleep; zero or a negative value disables the pause.
     */
    public static int callsDelay = 0;
    public static boolean failCalls = false;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if(failCalls) {
            // URIs containing "/slow-fail" pass through even while failing is switched on.
            if(!request.getRequestURI().contains("/slow-fail")) {
                response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "This call is doomed to fail");
                return false;
            }
        }
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
        if(callsDelay > 0) {
            DKUtils.unsafeSleep(callsDelay);
        }
    }
}
