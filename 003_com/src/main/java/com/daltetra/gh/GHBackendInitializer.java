/*
 * Builds the Spring web setup for the governance server when the servlet container starts.
 * onStartup creates a root context holding the server services and a child dispatcher context
 * holding the controllers. It registers the root context's lifecycle listener, three request
 * filters and the dispatcher servlet mapped to every path. GovernServerMain invokes onStartup
 * through a container initializer, and the dispatcher configuration logs the startup time once its
 * context refreshes.
 */
package com.daltetra.gh;

import com.daltetra.dip.DkuBackendInitializer;
import com.daltetra.dip.server.CountWriterFilter;
import com.daltetra.dip.server.EarlyCallTimingStartFilter;
import com.daltetra.dip.server.controllers.DKUDispatcherServlet;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.server.ApplicationStarter;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.FilterRegistration;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRegistration;

import java.io.File;
import java.util.EnumSet;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

public class GHBackendInitializer implements WebApplicationInitializer {

    @Override
    public void onStartup(ServletContext servletContext) {
        // Create the root application context
        AnnotationConfigWebApplicationContext rootContext =
            new AnnotationConfigWebApplicationContext();
        rootContext.register(RootContextConfiguration.class);
        GHSpring.registerServerServices(rootContext);

        //Create the dispatcher servlet's Spring application context
        AnnotationConfigWebApplicationContext dispatcherContext =
                new AnnotationConfigWebApplicationContext();
        // The parent link lets controllers in the dispatcher context be wired with services from
        // the root context, while the root context cannot see dispatcher beans.
        dispatcherContext.setParent(rootContext);
        dispatcherContext.register(DispatcherServletConfiguration.class);
        GHSpring.registerServerControllers(dispatcherContext);

        // Manage the life cycle of the root application context
        servletContext.addListener(new ContextLoaderListener(rootContext));

        servletContext.addListener(new ApplicationStarter());

        FilterRegistration.Dynamic filterConfig = servletContext.addFilter("EarlyCallTimingStartFilter", EarlyCallTimingStartFilter.class);
        // Filters on the same pattern run in the order they are added, so the timing filter comes
        // before the count filter; false places these mappings before any declared in a deployment
        // descriptor.
        filterConfig.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, "/*");

        filterConfig = servletContext.addFilter("CountWriterFilter", CountWriterFilter.class);
        filterConfig.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, "/*");

        // DelegatingFilterProxy forwards to a Spring bean looked up by the filter name
        // "CorsFilter", and only requests under /publicapi/ go through it.
        filterConfig = servletContext.addFilter("CorsFilter", DelegatingFilterProxy.class);
        filterConfig.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), false, "/publicapi/*");

        // Register and map the dispatcher servlet
        ServletRegistration.Dynamic servletConfig = servletContext.addServlet(
          "dispatcher", new DKUDispatcherServlet(dispatcherContext));
        // A positive load-on-startup value makes the container initialize the servlet, and so
        // refresh the dispatcher context, at startup instead of on the first request.
        servletConfig.setLoadOnStartup(1);
        servletConfig.addMapping("/");
        // Uploaded multipart data is staged in tmp/upload-multipart under the application base
        // folder.
        servletConfig.setMultipartConfig(ServletUtils.getMultipartConfigElement(new File(ApplicationConfigurator.getBaseFolderF(), "tmp/upload-multipart"), 1_000_000));
    }

    @Configuration
    @Import(DkuBackendInitializer.RootContextConfiguration.class)
    @EnableAspectJAutoProxy
    public static class RootContextConfiguration {
    }

    @DkuBackendInitializer.NotInRootContext
	@Import(DkuBackendInitializer.DispatcherServletConfiguration.class)
    @Configuration
	public static class DispatcherServletConfiguration {
    	@EventListener({ContextRefreshedEvent.class})
    	public void onDispatcherContextRefreshed() {
    		long now = System.currentTimeMillis();
    		// The logged value is milliseconds since GovernServerMain was initialized, when
    		// BACKEND_STARTUP_TIME was captured.
    		logger.info("DKUDispatcherServlet refreshed - startup_time=" + (now-GovernServerMain.BACKEND_STARTUP_TIME));
    	}
    	private final static DKULogger logger = DKULogger.getLogger("dku.dispatcher");
	}
}
