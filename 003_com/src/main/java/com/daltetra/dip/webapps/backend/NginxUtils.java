/*
 * Helpers for the server's own nginx and for host resolution. hupNginx reads nginx's pid file and
 * makes it reload its configuration. waitForHost polls DNS until a host name resolves or a
 * configured timeout passes.
 */
package com.daltetra.dip.webapps.backend;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.futures.IStateLabelAggregator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class NginxUtils {

    /** Ask our own nginx instance to reload (HUP via the kill command, or "nginx -s reload" on Windows) */
    public static void hupNginx() throws IOException, InterruptedException {
        File nginxPidFile = null;        
        // A pid file under the install folder's rundev directory takes precedence over the regular
        // run/nginx pid file.
        File rundevFile = new File(ApplicationConfigurator.getInstallFolder() + "/rundev/nginx/nginx.pid");
        if (rundevFile.isFile()) {
            nginxPidFile = rundevFile;
        } else {
            nginxPidFile = ApplicationConfigurator.getFile("run/nginx/nginx.pid");
        }
        String nginxPid = DKUFileUtils.readFileToStringUTF8(nginxPidFile).trim();
        logger.info("HUPing nginx, pid=" + nginxPid);
        // On Windows the pid is only logged, and nginx is told to reload through its own
        // executable and config file.
        if(DKUtils.isOsWindows()) {
            DKUtils.execAndLogThrows(new String[]{ApplicationConfigurator.getInstallFolder() + "/third-party/nginx/nginx.exe", "-s", "reload", "-c", ApplicationConfigurator.getBaseFolder() +"/install-support/nginx.conf"}, null, (File) null);
        }else {
            DKUtils.execAndLogThrows(new String[]{"kill", "-HUP", nginxPid}, null, (File) null);
        }
    }

    /**
     * Wait for a host to resolve, and return an IP address to connect to
     */
    public static String waitForHost(String host, IStateLabelAggregator stateLabelAggregator) throws InterruptedException, IOException {
        // Closing the resource at the end of the try block ends the waiting label in the
        // aggregator on every exit path.
        try (Closeable resolveState = stateLabelAggregator.startWaitingOn("Waiting on IP/hostname to resolve")) {
            // Wait for the node to resolve
            long timeout = ApplicationConfigurator.getParams().getLongParam("dip.webapp.exposition.host.resolution.timeout", 120000);
            long waitResolveEnd = System.currentTimeMillis() + timeout;
            while (StringUtils.isBlank(resolves(host)) && System.currentTimeMillis() < waitResolveEnd) {
                Thread.sleep(3000);
            }
            String ip = resolves(host);
            if (StringUtils.isBlank(ip)) {
                logger.warn("Host " + host + " still doesn't resolve, proceeding anyway");
            }
            // Returns the resolved address, or the host name itself if it never resolved, so the
            // caller always gets something to connect to.
            return StringUtils.defaultIfBlank(ip, host);
        }
    }

    /**
     * Returns the textual IP address, or null when the name is unknown. An IP literal comes back
     * as the same address.
     */
    public static String resolves(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private static Logger logger = Logger.getLogger("dip.nginx");
}
