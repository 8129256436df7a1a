/*
 * Builds a snapshot of this server instance for display: startup time, data and install folders,
 * hostname, port, node identity, license identifiers, product version, OS, Java and Python
 * details. get fills a fresh InstanceInfo on every call from static configuration, the
 * environment, system properties and the injected license service, and keeps no state of its own.
 * Each lookup that can throw is caught and its field set to a readable error text, so one failing
 * probe does not abort the whole snapshot.
 */
package com.daltetra.gh.maintainance;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.GovernServerMain;
import com.daltetra.j2ts.annotations.UIModel;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InstanceInfoService {
    @Autowired private LicenseStatusService licenseStatusService;

    @UIModel
    public static class InstanceInfo {
        public long dssStartupTimestamp;
        public String dataDirPath;
        public String installDirPath;
        /**
         * rawNodeType keeps the enum value, while nodeType holds its toString form for display.
         */
        public ApplicationConfigurator.DSSNodeType rawNodeType;
        public String nodeType;
        public String hostname;
        public String basePort;
        public @Nullable String nodeId;

        public @Nullable String nodeName;
        public String installId;
        public String dipInstanceId;
        public String licenseInstanceId;
        public String licenseId;
        public String dssVersion;
        public String os;
        public String osVersion;
        public String javaVendor;
        public String javaVersion;
        public String basePythonInterpreter;
    }

    public InstanceInfo get(boolean includeAdminOnlyInfo) {
        InstanceInfo ret = new InstanceInfo();
        ret.dssStartupTimestamp = GovernServerMain.BACKEND_STARTUP_TIME;
        ret.dataDirPath = ApplicationConfigurator.getBaseFolder();
        ret.installDirPath = ApplicationConfigurator.getInstallFolder();
        try {
            ret.hostname = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            ret.hostname = "Failed to compute: " + ExceptionUtils.getMessageWithCauses(e);
        }
        try {
            ret.basePort = DKUApp.getIniValue("server", "port");
        } catch (Exception e) {
            ret.basePort = "Failed to read install.ini:" + ExceptionUtils.getMessageWithCauses(e);
        }
        ret.rawNodeType = ApplicationConfigurator.getNodeType();
        ret.nodeType = ret.rawNodeType.toString();
        ret.nodeId = DKUApp.getNodeId();
        ret.nodeName = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().nodeName;
        ret.installId = DKUApp.getInstallId();
        ret.dipInstanceId = DKUApp.dipInstanceId();
        LicenseStatusService.LicensingStatus status = licenseStatusService.getLicensingStatus();
        // An unlicensed status sets both ids to "NOLIC". Any Throwable while reading the license
        // fields sets both to "ERR", for example a licensed status whose licenseContent is null.
        try {
            if (!status.hasLicense) {
                ret.licenseId = "NOLIC";
                ret.licenseInstanceId = "NOLIC";
            } else {
                ret.licenseId = status.licenseContent.licenseId;
                ret.licenseInstanceId = status.licenseContent.instanceId;
            }
        } catch (Throwable e) {
            ret.licenseId = "ERR";
            ret.licenseInstanceId = "ERR";
        }
        ret.dssVersion = DKUApp.getDSSVersion().product_version;
        // DKUDISTRIB is split at its first space. "distro 9 extra" gives os "distro" and osVersion
        // "9 extra". A single word such as "distro" gives osVersion "unknown", because the string
        // is no longer than the os part.
        if (System.getenv("DKUDISTRIB") != null) {
            String str = System.getenv("DKUDISTRIB");
            ret.os = StringUtils.split(str, ' ')[0];
            ret.osVersion = str.length() > ret.os.length() ? str.substring(ret.os.length() + 1) : "unknown";
        } else {
            ret.os = "unknown";
            ret.osVersion = "unknown";
        }
        ret.javaVendor = System.getProperty("java.vendor");
        ret.javaVersion = System.getProperty("java.version");
        ProcessBuilder pb = new ProcessBuilder();
        // Runs the interpreter named by DKUPYTHONBIN with a one-line script that prints
        // sys.version, and stores its output decoded as UTF-8. Any exception while running it is
        // stored as a message instead.
        pb.command(System.getenv("DKUPYTHONBIN"), "-c", "import sys;print(sys.version)");
        try {
            ret.basePythonInterpreter = new String(DKUtils.execAndGetOutput(pb), StandardCharsets.UTF_8);
        } catch (Exception e) {
            ret.basePythonInterpreter = "Failed to get python interpreter: " + ExceptionUtils.getMessageWithCauses(e);
        }
        return ret;
    }
}
