/*
 * Attaches an operating-system process to cgroup directories under a mount point and then applies
 * limits, with subclasses supplying the settings. getCGroupHelper picks the implementation.
 * applyCGroupsConfigToProcess asks the subclass for target paths and writes the pid into each
 * target, creating directories and, for cgroups v2, enabling controllers on ancestors first. It
 * then hands the same targets to applyRulesToUsedCGroups. I/O failures on one target are logged
 * and the remaining targets are still processed, so these errors are not thrown to the caller.
 */
package com.daltetra.dip.processes;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.security.impersonation.UIFSudoHelper;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Places processes into cgroups and applies the cgroup rules */
public abstract class AbstractCGroupHelper {

    private static final DKULogger logger = DKULogger.getLogger("dku.processes.cgroups");

    public abstract boolean isEnabled();

    public abstract String getHierarchiesMountPoint();

    /* Returns the expanded target cgroup paths for the process.
       Those paths are resolved under the hierarchies mount point
    */
    public abstract Set<String> getTargetCGroups();

    public abstract void createCGroups(Set<String> targets);

    public abstract void applyRulesToUsedCGroups(Set<String> targets);

    public abstract GeneralSettingsDAO.LocalProcessesCgroupsSettings.CGroupsVersion getCGroupsVersion();

    /**
     * Comma-separated controller names consumed by ensureSubtreeControl; each name becomes a
     * "+name" token.
     */
    public abstract String getCGroupsV2Controllers();


    // Gets the cgroup helper for a process of the given type
    public static AbstractCGroupHelper getCGroupHelper(AuthCtx authCtx, String projectKey, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws IOException {
        // On a dev lambda server, authCtx, projectKey and the process type are not used; all
        // settings come from the lambda server config.
        if (ApplicationConfigurator.isDevLambdaServer()) {
            LambdaContext lambdaContext = SpringUtils.getBean(LambdaContext.class);
            LambdaServerConfig.DevLambdaServerSettings devLsc = lambdaContext.getMandatoryConfig().devLambdaServerSettings;
            return new LambdaCGroupHelper(devLsc);
        } else {
            return new CGroupHelper(authCtx, projectKey, cgrouppableProcessType);
        }
    }

    /**
     * The process is moved into its cgroups before rules are applied, and both steps get the same
     * target set, so rules are evaluated against exactly the cgroups just joined. isEnabled is not
     * checked here, so callers decide whether to call this.
     */
    public void applyCGroupsConfigToProcess(int pid) {
        Set<String> targets = getTargetCGroups();
        applyCGroupsToProcess(pid, targets);
        applyRulesToUsedCGroups(targets);

    }

    /**
     * Enables the v2 controllers on the ancestors of path by writing to each one's
     * cgroup.subtree_control, walking down from the mount point; the last segment is not written,
     * since in cgroups v2 a child gets a controller through its parent's subtree_control. Example:
     * controllers "cpu,memory" and path "a/b/c" write "+cpu +memory" into mount/a and mount/a/b.
     */
    protected void ensureSubtreeControl(String path) {
        String subtreeControl = Arrays.stream(getCGroupsV2Controllers().split(",")).map(c -> "+" + c).collect(Collectors.joining(" "));
        File dir = new File(getHierarchiesMountPoint());
        logger.infoV("Setting cgroup controllers for %s: %s", path, subtreeControl);
        String[] entries = path.split("/");
        for (int i=0; i<entries.length-1; i++) {
            dir = new File(dir, entries[i]);
            File control = new File(dir, "cgroup.subtree_control");
            // Files the process cannot write are skipped, and write failures are only logged, so
            // this method does not throw for either.
            if (control.canWrite()) {
                logger.debugV("Updating subtree_control %s", control);
                try {
                    FileUtils.writeStringToFile(control, subtreeControl, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    logger.warn("Failed to set cgroup controllers in " + control, e);
                }
            } else {
                logger.debugV("Not Updating subtree_control %s (cannot write)", control);
            }
        }
    }

    // Adds the process to each target cgroup
    private void applyCGroupsToProcess(int pid, Set<String> targets) {
        // Each target is handled independently; a failure on one is logged and the loop moves on.
        for (String path : targets) {
            File cgroupDir = DKUFileUtils.getWithin(new File(getHierarchiesMountPoint(), path));
            logger.info("Adding process " + pid + " to cgroup " + cgroupDir);
            try {
                DKUFileUtils.mkdirs(cgroupDir);

                // In v2, ancestors must list the controllers before the leaf is used, hence
                // ensureSubtreeControl runs before the pid is written.
                if (getCGroupsVersion()  == GeneralSettingsDAO.LocalProcessesCgroupsSettings.CGroupsVersion.CGROUPS_V2) {
                    ensureSubtreeControl(path);
                    // with impersonation, the process is moved through the sudo exec wrapper
                    IImpersonationResolverService impersonationResolverService = SpringUtils.getBean(IImpersonationResolverService.class);
                    if (impersonationResolverService.isEnabled()) {
                        // The sudo command list is extended in place with the wrapper path and its
                        // arguments, e.g. the wrapper followed by "set-cgroup --pid 1234 --cgroup
                        // /mount/a/b".
                        List<String> args = UIFSudoHelper.getSudoCommand();
                        args.add(UIFSudoHelper.getExecWrapperLocation().getAbsolutePath());
                        args.addAll(Lists.newArrayList("set-cgroup", "--pid", "" + pid, "--cgroup", cgroupDir.getAbsolutePath()));
                        UIFSudoHelper.execWithSudoErrorSniffer(args, "set-cgroup");
                    } else {
                        // set nevertheless
                        logger.warn("Trying to apply cgroup v2 location to a non-impersonated process, it will probably fail");
                        FileUtils.writeStringToFile(new File(cgroupDir, "cgroup.procs"), "" + pid, StandardCharsets.UTF_8);
                    }
                } else {
                    // Any version other than v2 joins the cgroup by writing the pid as text into
                    // cgroup.procs.
                    FileUtils.writeStringToFile(new File(cgroupDir, "cgroup.procs"), "" + pid, StandardCharsets.UTF_8);
                }
            } catch (IOException | InterruptedException e) {
                // Restores the interrupt flag so callers can still see the interruption after the
                // loop carries on.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                logger.warn("Failed to add process " + pid + " to cgroup " + cgroupDir, e);
            }


        }

    }
}
