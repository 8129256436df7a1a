/*
 * Resolves cgroup targets and limits from the general settings for one process type and caller.
 * getTargetCGroups picks the per-type target templates and expands them with project variables
 * plus the caller's identifier as "user". applyRulesToUsedCGroups matches the configured rules
 * against those used paths and writes each rule's limits into the rule's own cgroup directory. The
 * settings object, variables supplier and limit writer are fixed at construction. The public
 * constructor wires in the live settings, the project's variables and a UTF-8 file write.
 */
package com.daltetra.dip.processes;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/** Applies the cgroup settings from the general settings */
public class CGroupHelper extends AbstractCGroupHelper {

    private static final DKULogger logger = DKULogger.getLogger("dku.processes.cgroups");

    private final AuthCtx authCtx;
    private final GeneralSettingsDAO.CGrouppableProcessType type;
    private final GeneralSettingsDAO.GeneralSettings gs;
    private final Supplier<VariablesContext> variablesContextSupplier;
    private final CGroupLimitWriter cgroupLimitWriter;

    public CGroupHelper(AuthCtx authCtx, String projectKey, GeneralSettingsDAO.CGrouppableProcessType type) {
        this(authCtx, type, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN(),
                () -> SpringUtils.getBean(VariablesService.class).getForProject(projectKey),
                (ruleFile, value) -> FileUtils.writeStringToFile(ruleFile, value, StandardCharsets.UTF_8));
    }

    /**
     * Package-private so the settings, the variables source and the writer can be passed in
     * directly instead of being taken from the running application.
     */
    CGroupHelper(AuthCtx authCtx,
                 GeneralSettingsDAO.CGrouppableProcessType type,
                 GeneralSettingsDAO.GeneralSettings gs,
                 Supplier<VariablesContext> variablesContextSupplier,
                 CGroupLimitWriter cgroupLimitWriter) {
        this.authCtx = authCtx;
        this.type = type;
        this.gs = gs;
        this.variablesContextSupplier = variablesContextSupplier;
        this.cgroupLimitWriter = cgroupLimitWriter;
    }

    @Override
    public boolean isEnabled() {
        // A null settings object counts as disabled; the other getters dereference gs without this
        // check, so they assume it is present.
        return gs != null && gs.cgroupSettings.enabled;
    }

    @Override
    public String getHierarchiesMountPoint() {
        return gs.cgroupSettings.hierarchiesMountPoint;
    }

    @Override
    public GeneralSettingsDAO.LocalProcessesCgroupsSettings.CGroupsVersion getCGroupsVersion() {
      return gs.cgroupSettings.cgroupsVersion;
    }

    @Override
    public String getCGroupsV2Controllers() {
      return gs.cgroupSettings.cgroupsV2Controllers;
    }

    public Set<String> getTargetCGroups() {
        GeneralSettingsDAO.ProcessTypeCGroupSettings ptcgs = null;
        // A type with no case here leaves ptcgs null, as does a missing per-type entry; both end
        // in an empty target set.
        switch(type) {
            case ML_KERNEL: ptcgs = gs.cgroupSettings.mlKernels;break;
            case PYTHON_R_RECIPE: ptcgs = gs.cgroupSettings.pythonRRecipes;break;
            case PYTHON_R_SPARK_RECIPE: ptcgs = gs.cgroupSettings.pythonRSparkRecipes;break;
            case PYTHON_SCENARIO: ptcgs = gs.cgroupSettings.pythonScenarios;break;
            case JUPYTER_KERNEL: ptcgs = gs.cgroupSettings.jupyterKernels;break;
            case ML_RECIPE: ptcgs = gs.cgroupSettings.mlRecipes;break;
            case PYTHON_MACRO: ptcgs = gs.cgroupSettings.pythonMacros;break;
            case RMARKDOWN_BUILDER: ptcgs = gs.cgroupSettings.rmarkdownBuilders;break;
            case WEBAPP_DEV_BACKEND: ptcgs = gs.cgroupSettings.webappDevBackends;break;
            case EDA: ptcgs = gs.cgroupSettings.eda;break;
            case EDA_RECIPE : ptcgs = gs.cgroupSettings.edaRecipes;break;
            case METRIC_CHECK : ptcgs = gs.cgroupSettings.metricsChecks;break;
            case DEPLOYMENT_HOOK: ptcgs = gs.cgroupSettings.deploymentHooks;break;
            case LAMBDA_DEV_SERVER: ptcgs = gs.cgroupSettings.devLambdaServer;break;
            case CUSTOM_PYTHON_DATA_ACCESS_COMPONENT: ptcgs = gs.cgroupSettings.customPythonDataAccessComponents;break;
            case JOB_EXECUTION_KERNEL: ptcgs = gs.cgroupSettings.jobExecutionKernels;break;
            case PROJECT_STANDARDS: ptcgs = gs.cgroupSettings.projectStandards;break;
            case STORIES_JOBS: ptcgs = gs.cgroupSettings.storiesJobs;break;
        }
        if (ptcgs == null) {
            logger.warn("No PTCGS FOR " + type);
            return new HashSet<>();
        }

        // Each template is expanded with the project variables and "user"; for example, a template
        // using the user variable becomes a per-user path such as dss/alice. Templates that expand
        // to the same path collapse into one entry of the set.
        VariablesContext vc = getVariablesContext();
        Set<String> finalPaths = new HashSet<>();
        for (GeneralSettingsDAO.ProcessTypeCGroupTarget target : ptcgs.targets) {
            String path = vc.expand(target.cgroupPathTemplate);
            logger.info("  cgroup " + target.cgroupPathTemplate + " expanded to " + path);
            finalPaths.add(path);
        }
        logger.info("Will use cgroups " + JSON.log(finalPaths));

        return finalPaths;
    }

    @Override
    public void createCGroups(Set<String> targets) {
        for (String path: targets) {
            // Creation failures are logged and the loop continues; for v2 the ancestors'
            // controllers are still enabled afterwards.
            File cgroupDir = DKUFileUtils.getWithin(new File(gs.cgroupSettings.hierarchiesMountPoint), path);
            try {
                DKUFileUtils.mkdirs(cgroupDir);
            } catch (IOException e) {
                logger.warn("Failed to create cgroup " + cgroupDir, e);
            }

            if (getCGroupsVersion()  == GeneralSettingsDAO.LocalProcessesCgroupsSettings.CGroupsVersion.CGROUPS_V2) {
                ensureSubtreeControl(path);
            }
        }
    }

    @Override
    public void applyRulesToUsedCGroups(Set<String> usedCGroups) {
        logger.info("Applying rules to used cgroups: " + usedCGroups);
        // Rule templates are expanded with the same variables as the targets, so per-user rule
        // paths line up with per-user targets.
        VariablesContext vc = getVariablesContext();

        List<CGroupLimitToApply> limitsToApply = getLimitsToApply(usedCGroups, vc);

        for (CGroupLimitToApply limitToApply : limitsToApply) {
            File ruleFile = new File(limitToApply.cgroupDir, limitToApply.limit.key);
            // A limit whose control file does not exist as a regular file in the rule's directory
            // is skipped with a warning rather than created. Writer errors are logged per limit,
            // so the remaining limits are still written.
            if (!ruleFile.isFile()) {
                logger.warn("Ignoring set of limit on non-existing limit file: " + ruleFile);
            } else {
                try {
                    cgroupLimitWriter.write(ruleFile, limitToApply.limit.value);
                } catch (IOException e) {
                    logger.warn("Failed to apply rule " + JSON.log(limitToApply.limit) + " to cgroup " + limitToApply.cgroupDir, e);
                }
            }
        }

    }

    /**
     * Collects the limits of every rule whose path covers at least one used cgroup, in rule order,
     * keyed by expanded rule path and limit key so each pair appears once.
     */
    private List<CGroupLimitToApply> getLimitsToApply(Set<String> usedCGroups, VariablesContext vc) {
        Map<CGroupLimitKey, CGroupLimitToApply> limitsToApply = new LinkedHashMap<>();

        for (GeneralSettingsDAO.CGroupSettings cgs : gs.cgroupSettings.cgroups) {
            // Trailing slashes are stripped and exactly one is added, and used paths get a
            // trailing slash too, so the prefix test compares whole segments: rule dss/alice
            // matches dss/alice/kernels but not dss/alicex.
            String expandedPath = StringUtils.stripEnd(vc.expand(cgs.cgroupPathTemplate), "/");
            String matchPath = expandedPath + "/";
            if (logger.isTraceEnabled()) {
                logger.trace("Rule path " + matchPath);
            }
            for (String usedCGroupPath : usedCGroups) {
                if (!usedCGroupPath.endsWith("/")) {
                    usedCGroupPath += "/";
                }

                logger.traceV("Checking match of cgroup rule path %s vs used cgroup %s",
                        matchPath, usedCGroupPath);
                if(usedCGroupPath.startsWith(matchPath) || matchesSafe(matchPath, usedCGroupPath)) {
                    // Limits go to the rule's own directory, not to the matched used cgroup, so a
                    // rule on a parent path limits the parent cgroup. For a regex match the
                    // directory is built from the expanded pattern text.
                    File cgroupDir = DKUFileUtils.getWithin(new File(gs.cgroupSettings.hierarchiesMountPoint), expandedPath);
                    logger.debugV("Used cgroupPath '%s' matches rule for path '%s', applying rules: %s on '%s'", usedCGroupPath, cgs.cgroupPathTemplate, JSON.log(cgs.limits), cgroupDir);
                    for (SimpleKeyValue skv : cgs.limits) {
                        CGroupLimitKey limitKey = new CGroupLimitKey(expandedPath, skv.key);
                        // Removing first moves the key to the end of the LinkedHashMap, so a later
                        // rule setting the same key on the same path replaces the earlier value
                        // and is written later. Example: two rules on dss giving memory.max 1G
                        // then 2G leave only 2G. A rule matching several used cgroups just
                        // re-inserts identical entries.
                        limitsToApply.remove(limitKey); // Ensure we get the overriding position
                        limitsToApply.put(limitKey, new CGroupLimitToApply(cgroupDir, skv));
                    }
                }
            }
        }
        return new ArrayList<>(limitsToApply.values());
    }

    /**
     * Two limits count as the same entry when both the expanded rule path and the control file
     * name are equal.
     */
    private static record CGroupLimitKey(String cgroupPath, String limitKey) { }

    private static record CGroupLimitToApply(File cgroupDir, SimpleKeyValue limit) { }

    @FunctionalInterface
    interface CGroupLimitWriter {

        void write(File ruleFile, String value) throws IOException;
    }

    /**
     * Calls the supplier on each use and adds the caller's identifier as "user" before returning,
     * so every template expansion can refer to it.
     */
    private VariablesContext getVariablesContext() {
        VariablesContext vc = variablesContextSupplier.get();
        vc.add("user", authCtx.getIdentifier());
        return vc;
    }

    /**
     * Compiles the pattern on every call. Any exception, such as a regex syntax error in a rule
     * path, counts as no match, so a bad rule cannot abort rule evaluation.
     */
    private static boolean matchesSafe(String pattern, String needle)  {
        try {
            Pattern p = Pattern.compile(pattern);
            return p.matcher(needle).matches();
        } catch (Exception e) {
            return false;
        }
    }


}
