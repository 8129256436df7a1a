/*
 * Configures the servlet container at startup through Spring's WebApplicationInitializer.
 * onStartup builds a root application context holding the backend beans and a child dispatcher
 * context holding the controllers, then registers the root context's lifecycle listener, an
 * application starter listener, three request filters, the dispatcher servlet on "/" and a
 * websocket servlet. The two nested configuration classes split component scanning so each bean
 * lives in one context only. The dispatcher configuration logs startup time once its context is
 * refreshed.
 */
package com.daltetra.dip;

import com.daltetra.dip.server.ApplicationStarter;
import com.daltetra.dip.server.CountWriterFilter;
import com.daltetra.dip.server.EarlyCallTimingStartFilter;
import com.daltetra.dip.server.controllers.DKUDispatcherServlet;
import com.daltetra.dip.server.controllers.WebSocketController;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRegistration;

import java.io.File;
import java.util.EnumSet;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Controller;
import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

public class DSSBackendInitializer implements WebApplicationInitializer {

    /**
     * Needs the base folder configured beforehand, because the multipart temporary folder is built
     * from ApplicationConfigurator.getBaseFolderF.
     */
    public void onStartup(ServletContext servletContext) {
        // Create the 'root' Spring application context
        // This context is used to setup the backend
        AnnotationConfigWebApplicationContext rootContext = new AnnotationConfigWebApplicationContext();
        // The root context scans all of com.daltetra.dip except controllers and classes marked
        // NotInRootContext, so controllers are created only in the dispatcher context.
        rootContext.register(RootContextConfiguration.class);

        // Create the web layer for the regular dispatcher servlet
        // This context will have the rootContext as its parent
        AnnotationConfigWebApplicationContext dispatcherContext = new AnnotationConfigWebApplicationContext();
        // The parent link lets controllers in the dispatcher context inject backend beans from the
        // root context, while root beans cannot see controllers.
        dispatcherContext.setParent(rootContext);
        dispatcherContext.register(DispatcherServletConfiguration.class);

        // Manage the lifecycle of the root context
        servletContext.addListener(new ContextLoaderListener(rootContext));
        // Listeners are notified in registration order, so the root context is started by
        // ContextLoaderListener before ApplicationStarter runs.
        servletContext.addListener(new ApplicationStarter());

        // Register all filters
        FilterRegistration.Dynamic filterConfig = servletContext.addFilter("EarlyCallTimingStartFilter", EarlyCallTimingStartFilter.class);
        // Mapped for REQUEST dispatches only, so forwards and error dispatches skip it;
        // isMatchAfter false places it before filters declared in web.xml, and it runs before
        // CountWriterFilter because it is registered first.
        filterConfig.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, "/*");

        filterConfig = servletContext.addFilter("CountWriterFilter", CountWriterFilter.class);
        filterConfig.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, "/*");

        // DelegatingFilterProxy forwards to the bean named "CorsFilter" in the root web
        // application context, and is mapped only to the public API and one connection import
        // endpoint.
        filterConfig = servletContext.addFilter("CorsFilter", DelegatingFilterProxy.class);
        filterConfig.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, "/publicapi/*");
        filterConfig.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, "/api/connections/init-import-from-alation-open");

        // Define the spring dispatcher servlet
        ServletRegistration.Dynamic servletConfig = servletContext.addServlet("dispatcher", new DKUDispatcherServlet(dispatcherContext));
        // Loading at startup creates the dispatcher servlet and refreshes its context during
        // container startup instead of on the first request.
        servletConfig.setLoadOnStartup(1);
        servletConfig.addMapping("/");
        servletConfig.setMultipartConfig(ServletUtils.getMultipartConfigElement(new File(ApplicationConfigurator.getBaseFolderF(), "tmp/upload-multipart"), 1_000_000)); // 1 MB

        servletConfig = servletContext.addServlet("webSocketController", WebSocketController.class);
        servletConfig.setLoadOnStartup(1);
        // The exact "/websocket" mapping takes precedence over the dispatcher's default "/"
        // mapping, so websocket requests never reach the dispatcher.
        servletConfig.addMapping("/websocket");
    }

    /*
     * The root context must only contain the required "backend infrastructure" layers,
     * it won't include any controller
     */
    @Configuration
    @Import(DkuBackendInitializer.RootContextConfiguration.class)
    @ComponentScan(basePackages = {"com.daltetra.dip"},
                   excludeFilters = {
                           @ComponentScan.Filter(value = Controller.class, type = FilterType.ANNOTATION),
                           @ComponentScan.Filter(DkuBackendInitializer.NotInRootContext.class)
                   })
    public static class RootContextConfiguration {
    }

    /*
     * The dispatcher servlet context only has the interface infrastructure layer
     */
    @DkuBackendInitializer.NotInRootContext
    @Configuration
    @Import(DkuBackendInitializer.DispatcherServletConfiguration.class)
    @ComponentScan(basePackages = { "com.daltetra.dip.shaker.server", "com.daltetra.dip.server" },
            useDefaultFilters = false,
            includeFilters = @ComponentScan.Filter(value = Controller.class, type = FilterType.ANNOTATION))
    public static class DispatcherServletConfiguration {
        // Runs when the dispatcher context finishes a refresh and logs milliseconds since
        // DSSBackendMain.BACKEND_STARTUP_TIME: a refresh 42000 ms after that mark logs
        // startup_time=42000. The NotInRootContext marker on this class keeps the root scan of
        // com.daltetra.dip from also creating it in the root context.
        @EventListener(ContextRefreshedEvent.class)
        public void onDispatcherContextRefreshed() {
            long now = System.currentTimeMillis();
            logger.info("DKUDispatcherServlet refreshed - startup_time=" + (now - DSSBackendMain.BACKEND_STARTUP_TIME));
        }

        private static final DKULogger logger = DKULogger.getLogger("dku.dispatcher");
    }
}
