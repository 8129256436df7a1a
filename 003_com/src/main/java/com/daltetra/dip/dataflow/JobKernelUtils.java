package com.daltetra.dip.dataflow;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.impl.FlowStateInternalDB;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.server.JettyUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import com.daltetra.dss.shadelib.org.eclipse.jetty.ee10.servlet.ServletHolder;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.ConnectionFactory;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Connector;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.HttpConfiguration;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.HttpConnectionFactory;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.SecureRequestCustomizer;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.Server;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.ServerConnector;
import com.daltetra.dss.shadelib.org.eclipse.jetty.server.SslConnectionFactory;
import com.daltetra.dss.shadelib.org.eclipse.jetty.util.ssl.SslContextFactory;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.client.config.SdkClientConfiguration;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.util.SystemUserAgent;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.SdkHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.http.apache.ApacheHttpClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.ServiceMetadata;

import jakarta.servlet.http.HttpServlet;

import java.io.File;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class JobKernelUtils {
    public static Server createServerWithServlet(int port, Supplier<HttpServlet> ksSupplier, String servletPath) {
        Server server = new Server();

        ServerConnector connector;
        // The TLS connector lists the SSL factory first and names the HTTP/1.1 protocol as its
        // next protocol, so TLS is unwrapped before HTTP parsing. SNI checking in
        // SecureRequestCustomizer follows the "sni.enabled" parameter and defaults to true.
        if (EncryptedRPC.enabled()) {
            logger.info("Setup SSL for servlet");
            HttpConfiguration httpConfig = JettyUtils.createHttpConfiguration();
            httpConfig.addCustomizer(new SecureRequestCustomizer(DKUApp.getParams().getBoolParam("sni.enabled", true)));

            HttpConnectionFactory http11 = new HttpConnectionFactory(httpConfig);
            SslContextFactory.Server sslContextFactory = EncryptedRPC.getSSLContextFactoryServer();
            SslConnectionFactory tls = new SslConnectionFactory(sslContextFactory, http11.getProtocol());
            connector = new ServerConnector(server, new ConnectionFactory[] { tls, http11 });
        } else {
            HttpConfiguration httpConfig = JettyUtils.createHttpConfiguration();
            HttpConnectionFactory http = new HttpConnectionFactory(httpConfig);
            connector = new ServerConnector(server, new ConnectionFactory[] { http });
        }

        // A port of zero or less leaves the connector on its default port instead of setting one.
        if (port > 0) {
            connector.setPort(port);
        }
        server.setConnectors(new Connector[] { connector });
        // A negative idle timeout means Jetty does not close these connections for inactivity.
        connector.setIdleTimeout(-1L);
        ServletContextHandler sch = ServletUtils.createServletContext(100000000, "/");
        JettyUtils.addHandlers(server, sch);

        // The supplier is called exactly once per server built, so each server gets its own
        // servlet instance.
        HttpServlet ks = ksSupplier.get();
        ServletHolder servletHolder = new ServletHolder(ks);
        // Register a Spring dispatcher servlet on the context, alongside the main servlet
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        DispatcherServlet dispatcherServlet = new DispatcherServlet(context);
        sch.addServlet(dispatcherServlet, "/*");

        // Multipart handling is configured on the holder before it is registered; uploads are
        // spooled under tmp/upload-multipart in the base folder.
        ServletUtils.addMultiPartElementConfig(servletHolder, new File(ApplicationConfigurator.getBaseFolderF(), "tmp/upload-multipart"), 1000000);

        sch.addServlet(servletHolder, servletPath);
        return server;
    }

    /**
     * A null list fails with NullPointerException at the contains check, before any step runs. The
     * AWS steps run only when the list contains "aws"; the translation and DB steps always run.
     * Catching Throwable, not Exception, also keeps class-loading errors such as
     * NoClassDefFoundError from escaping.
     */
    public static void preloadStuffWithExpensiveInitsAfterServerIsReady(List<String> enabledPreloadFlags) {
        logger.debug("Async preload start");
        if (enabledPreloadFlags.contains("aws")) {
            logger.debug("Async preload: AWS SDK 1");
            try {
                SystemUserAgent.getOrCreate();
            } catch (Throwable t) {
                logger.debug("Async preload: AWS SDK 1 failed", t);
            }
            logger.debug("Async preload: AWS SDK 2");
            try {
                // The built object is only needed for its initialisation side effects, so it is
                // closed at once.
                SdkClientConfiguration x = SdkClientConfiguration.builder().build();
                if(x!=null)
                    x.close();
            } catch (Throwable t) {
                logger.debug("Async preload: AWS SDK 2 failed", t);
            }
            logger.debug("Async preload: AWS SDK 3");
            try {
                ServiceMetadata.of("s3");
            } catch (Throwable t) {
                logger.debug("Async preload: AWS SDK 3 failed", t);
            }
            logger.debug("Async preload: AWS SDK 4");
            try {
                SdkHttpClient x = ApacheHttpClient.builder().build();
                if(x!=null)
                    x.close();
            } catch (Throwable t) {
                logger.debug("Async preload: AWS SDK 4 failed", t);
            }

        }
        logger.debug("Async preload: translations");
        try {
            // The result is discarded; the call exists only to make the translation bean load its
            // data.
            SpringUtils.getBean(TranslationService.class).translate("en", "DATASET_FORMAT_TYPE.CSV.LABEL", "csv");
        } catch (Throwable t) {
            logger.debug("Async preload: translations failed", t);
        }
        logger.debug("Async preload: DB connection");
        try {
            // Acquiring and then closing a connection exercises the internal DB connection path
            // without keeping a connection open.
            DSSDBConnection x = SpringUtils.getBean(FlowStateInternalDB.class).acquireConnection(true);
            if (x != null) {
                x.close();
            }
        } catch (Throwable t) {
            logger.debug("Async preload: DB connection failed", t);
        }
        logger.debug("Async preload done");
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.job.kernel.utils");
}
