/*
 * Runs at web application startup: logs the DIP_HOME environment value (printed as null when
 * unset) to standard output, then calls ApplicationConfigurator.autoconfigure; shutdown does
 * nothing.
 */
package com.daltetra.dip.server;

import com.daltetra.dip.ApplicationConfigurator;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

public class ApplicationStarter implements ServletContextListener {

    public void contextInitialized(ServletContextEvent sce) {
        System.out.println("[+] Daltetra DSS starting up (DIP_HOME=" + System.getenv("DIP_HOME") + ")");
        ApplicationConfigurator.autoconfigure();
    }
    
    public void contextDestroyed(ServletContextEvent sce) {
    }
}
