/*
 * Wraps the normal handler-method invocation so that a request missing a required parameter gets a
 * 400 JSON error body instead of propagating the exception, while any other exception still
 * propagates unchanged.
 */
package com.daltetra.dip.server;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

public class MissingParameterExceptionHandler extends RequestMappingHandlerAdapter {

    @Override
    protected ModelAndView invokeHandlerMethod(HttpServletRequest request, HttpServletResponse response, HandlerMethod handler)
            throws Exception {
        try {
            return super.invokeHandlerMethod(request, response, handler);
        } catch (MissingServletRequestParameterException e) {
            logger.error("Missing parameter", e);

            // Exposes the exception class name as a request attribute for whatever processes the
            // request afterwards.
            request.setAttribute("EXCEPTION_NAME", e.getClass().getName());

            APIError ae = new APIError("com.daltetra.dip.server.MissingParameterException", e.getMessage());
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.setContentType("application/json");
            response.getWriter().write(JSON.pretty(ae));
            // A null ModelAndView tells Spring MVC the response was already written, so no view is
            // rendered on top of the JSON body.
            return null;
        }
    }
}
