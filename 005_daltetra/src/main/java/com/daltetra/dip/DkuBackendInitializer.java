/*
 * Declares the Spring configuration classes used to build the backend's web layer: an empty root
 * configuration and a dispatcher configuration that sets the MVC behaviour. The dispatcher
 * configuration controls how request and response bodies are converted, the default response type,
 * request interception, URL path matching, request parameter conversion, exception handling and
 * multipart parsing. A runtime marker annotation tags configurations that belong outside the root
 * context.
 */
package com.daltetra.dip;

import com.daltetra.dip.server.DkuStandardServletMultipartResolver;
import com.daltetra.dip.server.LegacyTrailingSlashRequestMappingHandlerMapping;
import com.daltetra.dip.server.SlowAndFailInterceptor;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.DkuJsonForSpring;
import com.daltetra.dip.utils.DKULogger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.format.support.DefaultFormattingConversionService;
import org.springframework.format.support.FormattingConversionService;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public class DkuBackendInitializer {
    /**
     * Used only by the exception resolver, to log failures while writing an error response.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.dispatcher");

    /**
     * Carries no beans of its own; it only gives the root context a configuration class.
     */
    @Configuration
    public static class RootContextConfiguration {
    };

    /**
     * Runtime retention keeps the marker readable through reflection when contexts are assembled.
     */
    @Target({ ElementType.TYPE })
    @Retention(RetentionPolicy.RUNTIME)
    public @interface NotInRootContext {
    }

    @NotInRootContext
    @Configuration
    @EnableAspectJAutoProxy
    public static class DispatcherServletConfiguration extends WebMvcConfigurationSupport {
        /**
         * Adding any converter here stops WebMvcConfigurationSupport from adding its defaults, so
         * they are added explicitly. The custom JSON converter is added first so it is tried
         * before the defaults for types it can handle.
         */
        @Override
        public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
            converters.add(new DkuJsonForSpring.BodyConverter());
            addDefaultHttpMessageConverters(converters);
            // Remove the Jackson XML converter
            converters.removeIf(converter -> converter instanceof MappingJackson2XmlHttpMessageConverter);
        }

        @Override
        public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
            // Applies when a request does not state an acceptable media type, so such responses
            // are produced as JSON.
            configurer.defaultContentType(MediaType.APPLICATION_JSON);
        }

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            // One shared interceptor instance runs on every request handled through these
            // mappings.
            registry.addInterceptor(new SlowAndFailInterceptor());
        }

        @Override
        // Use the legacy trailing slash path matching
        protected RequestMappingHandlerMapping createRequestMappingHandlerMapping() {
            // Replaces the standard handler mapping, so every controller mapping is matched by the
            // legacy class.
            return new LegacyTrailingSlashRequestMappingHandlerMapping();
        }

        @Override
        public FormattingConversionService mvcConversionService() {
            // The false argument skips the default formatters while keeping the default type
            // converters, to which the custom parameter converter is then added.
            DefaultFormattingConversionService conversionService = new DefaultFormattingConversionService(false);
            conversionService.addConverter(new DkuJsonForSpring.ParamsConverter());
            return conversionService;
        }

        /**
         * Resolvers added here come after the framework's defaults, so this one only sees
         * exceptions that the defaults left unresolved.
         */
        @Override
        protected void extendHandlerExceptionResolvers(List<HandlerExceptionResolver> exceptionResolvers) {
            // Report handler exceptions through the common error response
            exceptionResolvers.add((req, res, o, e) -> {
                // sendError writes the response, so an empty ModelAndView declares the exception
                // resolved to Spring. A failure while writing the error is logged and null leaves
                // the exception unresolved.
                try {
                    DIPInternalControllerBase.sendError(e, req, res);
                    return new ModelAndView();
                } catch (Exception e2) {
                    logger.error("Caught error on when sending one", e2);
                    return null;
                }
            });
        }

        /**
         * The method name gives the bean the name multipartResolver, which is the name the
         * dispatcher servlet looks up to parse multipart requests.
         */
        @Bean
        public MultipartResolver multipartResolver() {
            return new DkuStandardServletMultipartResolver();
        }
    }
}
