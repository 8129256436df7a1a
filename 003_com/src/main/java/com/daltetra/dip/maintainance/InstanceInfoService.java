/*
 * Builds a snapshot of the running backend instance: data and install paths, host and port, node
 * type and identifiers, license ids, product version, OS, Java and base Python interpreter. The
 * get method fills a fresh InstanceInfo field by field, reading static configuration, the
 * install.ini values, environment variables and the injected license status service. Lookups
 * wrapped in try blocks replace a failure with a readable message or a marker value, so one
 * failing source does not abort the whole snapshot.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSBackendMain;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InstanceInfoService {
    @Autowired private LicenseStatusService licenseStatusService;

    /**
     * Plain holder with public mutable fields; get creates a new one on each call.
     */
    public static class InstanceInfo {
        public long dssStartupTimestamp;

        public String dataDirPath;
        public String installDirPath;

        public ApplicationConfigurator.DSSNodeType rawNodeType;
        public String nodeType; // AUTOMATION without the projects module is displayed as DEPLOYER
        public String hostname;
        public String basePort;
        public String nodeId;
        public String nodeName;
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
        ret.dssStartupTimestamp = DSSBackendMain.BACKEND_STARTUP_TIME;
        ret.dataDirPath = ApplicationConfigurator.getBaseFolder();
        ret.installDirPath = ApplicationConfigurator.getInstallFolder();
        try {
            ret.hostname = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // On failure the hostname field carries error text, so readers cannot assume it is a
            // resolvable name.
            ret.hostname = "Failed to compute: " + ExceptionUtils.getMessageWithCauses(e);
        }
        try {
            ret.basePort = DKUApp.getIniValue("server", "port");
        } catch (Exception e) {
            ret.basePort = "Failed to read install.ini:" + ExceptionUtils.getMessageWithCauses(e);
        }
        ret.rawNodeType = ApplicationConfigurator.getNodeType();
        boolean projectsModuleEnabled = true;
        try {
            // Only the exact string "false" disables the module; "False" or any other value keeps
            // it enabled, and a read failure also falls back to enabled.
            projectsModuleEnabled = !"false".equals(DKUApp.getIniValue("modules", "projects"));
        } catch (Exception e) {
            projectsModuleEnabled = true;
        }
        // Example: AUTOMATION with modules.projects set to "false" reports "DEPLOYER", while
        // rawNodeType still holds AUTOMATION.
        if (ret.rawNodeType == ApplicationConfigurator.DSSNodeType.AUTOMATION && !projectsModuleEnabled) {
            ret.nodeType = "DEPLOYER";
        } else {
            ret.nodeType = ret.rawNodeType.toString();
        }
        ret.nodeId = DKUApp.getNodeId();
        ret.nodeName = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().nodeName;

        ret.installId = DKUApp.getInstallId();
        ret.dipInstanceId = DKUApp.dipInstanceId();
        LicenseStatusService.LicensingStatus status = licenseStatusService.getLicensingStatus();
        // Catching Throwable turns any failure while reading the license ids, such as a null
        // licenseContent on a licensed status, into "ERR" for both ids.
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
        if (System.getenv("DKUDISTRIB") != null) {
            String str = System.getenv("DKUDISTRIB");
            // The value is split at its first space: "linux 5.4" gives os "linux" and osVersion
            // "5.4", while a value with no space leaves osVersion "unknown".
            ret.os = StringUtils.split(str, ' ')[0];
            ret.osVersion = str.length() > ret.os.length() ? str.substring(ret.os.length() + 1) : "unknown";
        } else {
            ret.os = "unknown";
            ret.osVersion = "unknown";
        }
        ret.javaVendor = System.getProperty("java.vendor");
        ret.javaVersion = System.getProperty("java.version");

        ProcessBuilder pb = new ProcessBuilder();
        // Runs the interpreter named by DKUPYTHONBIN with a one-line script printing sys.version;
        // the captured output, decoded as UTF-8, becomes the field.
        pb.command(System.getenv("DKUPYTHONBIN"), "-c", "import sys;print(sys.version)");
        try {
            ret.basePythonInterpreter = new String(DKUtils.execAndGetOutput(pb), StandardCharsets.UTF_8);
        } catch (Exception e) {
            ret.basePythonInterpreter = "Failed to get python interpreter: " + ExceptionUtils.getMessageWithCauses(e);
        }

        return ret;
    }
}
