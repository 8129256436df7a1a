/*
 * Builds the list of pip package specs for a code environment on a Databricks cluster and reports
 * whether that environment is Python 3, both through CodeEnvResolutionService taken from the
 * Spring context. Except in notebook mode, each package pinned with "==" is checked against
 * version patterns read from a file in the install, and packages whose version fails their pattern
 * are dropped.
 */
package com.daltetra.dip.spark.databricks;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class DatabricksPythonUtils {
	public static List<String> getPythonPackages(String envName, String projectKey, boolean forNotebook) throws CodedIOException, IOException {
		CodeEnvResolutionService cers = SpringUtils.getBean(CodeEnvResolutionService.class);
		
		Map<String,Pattern> packageConstraints = Maps.newHashMap();
		if (!forNotebook) {
			try (BufferedReader reader = new BufferedReader(new FileReader(ApplicationConfigurator.getInstallFile("resources", "databricks", "python_package_blacklist.txt")))) {
				String line = reader.readLine();
				while (line != null) {
					// Each line must be a name, a tab and a regex. Blank lines, lines starting
					// with "#" and lines with no tab or a leading tab are skipped. A later line
					// for the same name replaces an earlier one.
					if (StringUtils.isNotBlank(line) && !line.startsWith("#") && line.indexOf('\t') > 0) {
						int tabPos = line.indexOf('\t');
						String name = line.substring(0, tabPos).trim();
						String version = line.substring(tabPos+1).trim();
						// An invalid regex throws PatternSyntaxException, which aborts the whole
						// call.
						Pattern constraint = Pattern.compile(version);
						packageConstraints.put(name, constraint);
					}
					line = reader.readLine();
				}
			}
		}
				
		List<String> ret = new ArrayList<>();
		for (String pkg : cers.getActualPythonPackagesForDatabricks(envName, projectKey, forNotebook)) {
			if (!forNotebook) {
				// For example, "numpy==1.2" splits into name numpy and version 1.2. The version
				// must match the whole pattern, and a name with no pattern is always kept.
				int eqPos = pkg.indexOf("==");
				if (eqPos > 0) {
					String name = pkg.substring(0,eqPos).trim();
					String version = pkg.substring(eqPos+2).trim();
					if (packageConstraints.containsKey(name) && !packageConstraints.get(name).matcher(version).matches()) {
						logger.warn("Package " + name + " in version " + version + " cannot be used, bad things may happen, not adding it");
						continue;
					}
				} else {
					// Specs without "==", such as "pkg>=1", cannot be checked, so they are kept
					// with only a warning.
					logger.warn("Package spec not with a fixed version number, cannot check if admissible for DB cluster : " + pkg);
				}
			}
			ret.add(pkg);
		}
		return ret;
	}
	
	public static boolean isPython3(String envName, String projectKey) throws CodedIOException, IOException {
		CodeEnvResolutionService cers = SpringUtils.getBean(CodeEnvResolutionService.class);
		return cers.isPython3ForDatabricks(envName, projectKey);
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.databricks.python");
}
