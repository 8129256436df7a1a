/*
 * Keeps the on-disk layout of code environments under "acode-envs". Each env has a root dir, one
 * dir per version under "versions", a "desc/desc.json" description, and a "links" dir of symbolic
 * links named "bundle-<projectKey>-<bundleId>" that point at a version dir. The link helpers
 * create, resolve and delete these links, and listBundleLink works backwards from a version to the
 * bundle link names that point at it. The Jupyter methods build on them: versioned variants act
 * once per bundle linked to the version, and non-versioned variants use the env root with null
 * project key and bundle id. Descriptions are re-read from disk on every call, and nothing is
 * cached.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvResourcesEnvVariables;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvVersionRef;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;

public class AutomationNodeManagedEnvUtils {

    /**
     * Only static helpers; instances are never created.
     */
    private AutomationNodeManagedEnvUtils() {}

    /**
     * Resolves acode-envs/<language folder>/<envName>/links; linkBundle creates it and
     * listBundleLink scans it.
     */
    private static File getEnvLinksDir(EnvLang envLang, String envName) {
        return ApplicationConfigurator.getFile("acode-envs", envLang.getFolderName(), envName, "links");
    }

    private static File getEnvLinkFile(EnvLang envLang, String envName, String linkName) {
        return ApplicationConfigurator.getFile("acode-envs", envLang.getFolderName(), envName, "links", linkName);
    }

    /**
     * Resolves acode-envs/<language folder>/<envName>/versions/<version>. Bundle links are created
     * pointing at exactly this path, and listBundleLink compares raw link targets against it, so
     * both sides must keep building it the same way.
     */
    public static File getEnvVersionDir(EnvLang envLang, String envName, @NonNull String version) {
        return ApplicationConfigurator.getFile("acode-envs", envLang.getFolderName(), envName, "versions", version);
    }

    public static File getEnvDir(EnvLang envLang, String envName) {
        return ApplicationConfigurator.getFile("acode-envs", envLang.getFolderName(), envName);
    }

    /**
     * Parses <envRootDir>/desc/desc.json into the caller-chosen class. The caller must pick
     * PythonEnvDesc or REnvDesc to match the env's language, because nothing here checks it.
     */
    public static <T> T getEnvDesc(File envRootDir, Class<T> clazz) throws IOException {
        return JSON.parseFile(DKUFileUtils.getWithin(envRootDir, "desc", "desc.json"),
                clazz);
    }

    /**
     * A present id selects that version's dir, and an empty Optional falls back to the env root
     * dir. The result class comes from envLang.getDescClazz(), so callers get the
     * language-specific description typed as AbstractEnvDesc.
     */
    public static @NullMarked AbstractEnvDesc getEnvDesc(EnvLang envLang, String envName, Optional<String> envVersionIdOptional) throws IOException {
        File envDir = envVersionIdOptional
                .map(envVersionId -> getEnvVersionDir(envLang, envName, envVersionId))
                .orElseGet(() -> getEnvDir(envLang, envName));
        return JSON.parseFile(DKUFileUtils.getWithin(envDir, "desc", "desc.json"),
                envLang.getDescClazz());
    }

    /**
     * Writes pretty JSON to the same desc/desc.json path that getEnvDesc reads, overwriting it;
     * only Python descriptions are accepted.
     */
    public static void writeEnvDesc(File envRootDir, PythonEnvDesc envDesc) throws IOException {
        JSON.prettyToFile(envDesc, DKUFileUtils.getWithin(envRootDir, "desc", "desc.json"));
    }
    
    /**
     * For example, projectKey "P1" and bundleId "b2" give "bundle-P1-b2". This name is the link
     * file name, and readProjectKeyBundleFromLink splits it back apart.
     */
    public static String getBundleSuffix(String projectKey, String bundleId) {
        return "bundle-" + projectKey + "-" + bundleId;
    }

    /**
     * Returns null when no link exists for this bundle. Otherwise the link is resolved with
     * getCanonicalFile, so the version is the last component of the real target; a link to
     * versions/v.3 yields envVersion "v.3".
     */
    public static EnvVersionRef getNamedBundleLink(EnvLang envLang, String envName, String projectKey, String bundleId)
            throws IOException {
        File linkFile = getEnvLinkFile(envLang, envName, getBundleSuffix(projectKey, bundleId));
        if (linkFile.exists()) {
            EnvVersionRef evr = new EnvVersionRef();
            evr.envName = envName;
            evr.envVersion = linkFile.getCanonicalFile().getName();
            return evr;
        } else {
            return null;
        }
    }

    public static void linkBundle(EnvLang envLang, String envName, String projectKey, String bundleId, String version)
            throws IOException, InterruptedException {
        // The links dir may not exist yet for the first bundle linked to this env, and the link
        // cannot be created without its parent dir.
        DKUFileUtils.mkdirs(getEnvLinksDir(envLang, envName));
        File linkSrc = getEnvLinkFile(envLang, envName, getBundleSuffix(projectKey, bundleId));
        // The target version dir is not checked for existence, so a link can be created to a
        // version that is not installed.
        File linkTgt = getEnvVersionDir(envLang, envName, version);
        DKUFileUtils.forceCreateSymbolicLink(linkSrc.toPath(), linkTgt.toPath());
    }

    public static void unlinkBundle(EnvLang envLang, String envName, String projectKey, String bundleId)
            throws IOException {
        // removeJupyterSupportForEnv finds the version through this link, so it must run before
        // the link is deleted or it does nothing.
        File linkFile = getEnvLinkFile(envLang, envName, getBundleSuffix(projectKey, bundleId));
        DKUFileUtils.delete(linkFile);
    }
    
    public static Pair<String, String> readProjectKeyBundleFromLink(String link) {
        // The prefix is stripped by length without checking it. The remainder is split at its
        // first '-', so a project key containing '-' is misread, while a bundle id may contain
        // '-': "bundle-P1-my-bundle" gives ("P1", "my-bundle"). A remainder with no '-' makes
        // indexOf return -1 and substring throw StringIndexOutOfBoundsException.
        String projectKeyBundle = link.substring("bundle-".length());
        int split = projectKeyBundle.indexOf('-');
        String projectKey = projectKeyBundle.substring(0, split);
        String bundleId = projectKeyBundle.substring(split + 1);
        return new Pair<>(projectKey, bundleId);
    }
    
    /**
     * Returns the names of the bundle links whose target is this version dir. When the env has no
     * links dir yet, the result is an empty list rather than an error.
     */
    public static List<String> listBundleLink(EnvLang envLang, String envName, String version)
            throws IOException, InterruptedException {
        List<String> links = Lists.newArrayList();

        File envLinksDir = getEnvLinksDir(envLang, envName);
        if (!envLinksDir.exists()) {
            return links;
        }
        File versionTgt = getEnvVersionDir(envLang, envName, version);

        // Only entries whose names start with "bundle-" are checked; any other file in the links
        // dir is ignored.
        for (File f: envLinksDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("bundle-");
            }
        })) {
            // readSymbolicLink returns the stored target without resolving it. A match therefore
            // needs the link to hold the same path form that getEnvVersionDir builds, as
            // linkBundle writes it; a relative or otherwise spelled target is skipped. A "bundle-"
            // entry that is not a symbolic link makes this throw, which aborts the whole listing.
            Path tgt = Files.readSymbolicLink(f.toPath());
            if (versionTgt.toPath().equals(tgt)) {
                links.add(f.getName());
            }
        }

        return links;

    }
    
    /**
     * Accepts either a version id or a bundle link name and returns a version id.
     */
    public static String getActualVersionFromBundleIdOrVersion(EnvLang envLang, String envName, String versionOrBundleId) throws IOException {

        // Both null and "v."-prefixed values are returned unchanged, so callers must handle a null
        // result.
        if (versionOrBundleId == null || versionOrBundleId.startsWith("v.")) {
            return versionOrBundleId;
        }
        
        // A "bundle-" name is resolved from its link: "bundle-P1-b2" pointing at .../versions/v.5
        // returns "v.5". A missing link throws from readSymbolicLink, and any other prefix throws
        // IllegalArgumentException.
        if (versionOrBundleId.startsWith("bundle-")) {
            File envLinkFile = AutomationNodeManagedEnvUtils.getEnvLinkFile(envLang, envName, versionOrBundleId);
            Path path = Files.readSymbolicLink(envLinkFile.toPath());
            return path.getFileName().toString();
        }
        throw new IllegalArgumentException("Unknown code env version or bundle id: " + versionOrBundleId);
    }
    
    /**
     * Runs the per-bundle overload once for each bundle linked to the version. That overload
     * catches its own errors, so one failing bundle does not stop the others. Only a failure while
     * listing or parsing link names ends the loop early, and it is logged here, not thrown.
     */
    public static void addResourcesEnvVariablesToJupyterKernelForVersionedEnv(EnvLang envLang, String envName, String version, SmartLogTailBuilder tailBuilder, File log, boolean forceAdd) {
        try {
            if (envLang != EnvLang.PYTHON) {
                // We support injecting resources env only for python env
                return;
            }
            for (String link: AutomationNodeManagedEnvUtils.listBundleLink(envLang, envName, version)) {
                Pair<String, String> projectKeyBundle = AutomationNodeManagedEnvUtils.readProjectKeyBundleFromLink(link);
                String projectKey = projectKeyBundle.first;
                String bundleId = projectKeyBundle.second;
                addResourcesEnvVariablesToJupyterKernelForVersionedEnv(envLang, envName, version, projectKey, bundleId, tailBuilder, log, forceAdd);
            }
        } catch(Exception e) {
            logger.error("Failed to add resources environment variables to Jupyter kernel.json", e);
        }
    }

    /**
     * Reads the version's Python description and stops unless forceAdd is set or the description
     * enables Jupyter support. It then notes the step in the log file and the tail. If
     * desc/actual/resources_env.json exists, its variables are resolved against the version's
     * "resources" dir and added to the kernel named for this project and bundle. Without that file
     * only the message is written, and every error is logged instead of thrown.
     */
    public static void addResourcesEnvVariablesToJupyterKernelForVersionedEnv(EnvLang envLang, String envName,
            String version, String projectKey, String bundleId, SmartLogTailBuilder tailBuilder, File log,
            boolean forceAdd) {
        try {
            if (envLang != EnvLang.PYTHON) {
                // We support injecting resources env only for python env
                return;
            }
            File envVersionDir = AutomationNodeManagedEnvUtils.getEnvVersionDir(envLang, envName, version);
            PythonEnvDesc pydesc = AutomationNodeManagedEnvUtils.getEnvDesc(envVersionDir, PythonEnvDesc.class);
            if (!forceAdd && !pydesc.installJupyterSupport) {
                return;
            }
            // The final true appends to the log, and no line separator is added after the message.
            FileUtils.writeStringToFile(log,
                    "Adding resources environment variables to Jupyter kernel.json ...",
                    StandardCharsets.UTF_8, true);
            tailBuilder.appendLine(
                    "Adding resources environment variables to Jupyter kernel.json ...");
            // The resources file sits inside the version dir, so each version carries its own
            // variables.
            File resourcesEnvFile = ApplicationConfigurator.getFile(envVersionDir, "desc", "actual", "resources_env.json");
            if (resourcesEnvFile.exists()) {
                CodeEnvResourcesEnvVariables resourcesEnvVariables = JSON.parseFile(resourcesEnvFile, CodeEnvResourcesEnvVariables.class);
                CodeEnvLanguages.addEnvToKernel(JupyterCodeEnvUtils.getKernelName(EnvLang.PYTHON, envName, projectKey, bundleId, null),
                        resourcesEnvVariables.resolve(ApplicationConfigurator.getFile(envVersionDir, "resources")));
            }
        } catch(Exception e) {
            logger.error("Failed to add resources environment variables to Jupyter kernel.json", e);
        }
    }
    
    /**
     * Same steps as the versioned per-bundle method, but on the env root dir and the kernel named
     * with null project key and bundle id. Errors are likewise logged and swallowed.
     */
    public static void addResourcesEnvVariablesToJupyterKernelForNonVersionedEnv(EnvLang envLang, String envName, SmartLogTailBuilder tailBuilder, File log, boolean forceAdd) {
        try {
            if (envLang != EnvLang.PYTHON) {
                // We support injecting resources env only for python env
                return;
            }
            File envDir = AutomationNodeManagedEnvUtils.getEnvDir(envLang, envName);
            PythonEnvDesc pydesc = AutomationNodeManagedEnvUtils.getEnvDesc(envDir, PythonEnvDesc.class);
            if (!forceAdd && !pydesc.installJupyterSupport) {
                return;
            }
            FileUtils.writeStringToFile(log,
                    "Adding resources environment variables to Jupyter kernel.json ...",
                    StandardCharsets.UTF_8, true);
            tailBuilder.appendLine(
                    "Adding resources environment variables to Jupyter kernel.json ...");
            File resourcesEnvFile = ApplicationConfigurator.getFile(envDir, "desc", "actual", "resources_env.json");
            if (resourcesEnvFile.exists()) {
                CodeEnvResourcesEnvVariables resourcesEnvVariables = JSON.parseFile(resourcesEnvFile, CodeEnvResourcesEnvVariables.class);
                CodeEnvLanguages.addEnvToKernel(JupyterCodeEnvUtils.getKernelName(EnvLang.PYTHON, envName, null, null, null),
                        resourcesEnvVariables.resolve(ApplicationConfigurator.getFile(envDir, "resources")));
            }
        } catch(Exception e) {
            logger.error("Failed to add resources environment variables to Jupyter kernel.json", e);
        }
    }

    /**
     * Installs support for every bundle linked to the version. Unlike the add-resources methods,
     * exceptions propagate here, so a failure on one bundle leaves the later ones untouched.
     */
    public static void installJupyterSupportForVersionedEnv(AuthCtx authCtx, EnvLang envLang, String envName,
            String version, SmartLogTailBuilder tailBuilder, File log, boolean onlyIfNeeded)
            throws IOException, InterruptedException {    
        for (String link: AutomationNodeManagedEnvUtils.listBundleLink(envLang, envName, version)) {
            Pair<String, String> projectKeyBundle = AutomationNodeManagedEnvUtils.readProjectKeyBundleFromLink(link);
            String projectKey = projectKeyBundle.first;
            String bundleId = projectKeyBundle.second;
            installJupyterSupportForVersionedEnv(authCtx, envLang, envName, version, projectKey, bundleId, tailBuilder, log, onlyIfNeeded);
        }
    }
    
    /**
     * Reads the version's description as the language-specific class. With onlyIfNeeded, nothing
     * is installed when the description disables Jupyter support, and without it support is
     * installed regardless. The interpreter passed is yarnPythonBin or yarnRBin, taken from that
     * description, and languages other than PYTHON and R do nothing.
     */
    public static void installJupyterSupportForVersionedEnv(AuthCtx authCtx, EnvLang envLang, String envName,
            String version, String projectKey, String bundleId, SmartLogTailBuilder tailBuilder, File log, boolean onlyIfNeeded)
            throws IOException, InterruptedException {
        File rootDir = AutomationNodeManagedEnvUtils.getEnvVersionDir(envLang, envName, version);
        switch (envLang) {
        case PYTHON: {
            PythonEnvDesc pydesc = AutomationNodeManagedEnvUtils.getEnvDesc(rootDir, PythonEnvDesc.class);
            if (onlyIfNeeded && !pydesc.installJupyterSupport) {
                return;
            }
            CodeEnvLanguages.installJupyterSupport(authCtx, CodeEnvLanguages.PYTHON, pydesc, envName, projectKey, bundleId, tailBuilder, log,
                    pydesc.yarnPythonBin);
            break;
        }
        case R: {
            REnvDesc rdesc = AutomationNodeManagedEnvUtils.getEnvDesc(rootDir, REnvDesc.class);
            if (onlyIfNeeded && !rdesc.installJupyterSupport) {
                return;
            }
            CodeEnvLanguages.installJupyterSupport(authCtx, CodeEnvLanguages.R, rdesc, envName, projectKey, bundleId, tailBuilder, log,
                    rdesc.yarnRBin);
            break;
        }
        default:
            break;
        }
    }

    /**
     * The non-versioned counterpart: it reads the env root description and uses null project key
     * and bundle id, so the install targets the env-wide kernel.
     */
    public static void installJupyterSupportForNonVersionedEnv(AuthCtx authCtx, EnvLang envLang, String envName,
            SmartLogTailBuilder tailBuilder, File log, boolean onlyIfNeeded)
            throws IOException, InterruptedException {
        File rootDir = AutomationNodeManagedEnvUtils.getEnvDir(envLang, envName);
        switch (envLang) {
        case PYTHON: {
            PythonEnvDesc pydesc = AutomationNodeManagedEnvUtils.getEnvDesc(rootDir, PythonEnvDesc.class);
            if (onlyIfNeeded && !pydesc.installJupyterSupport) {
                return;
            }
            CodeEnvLanguages.installJupyterSupport(authCtx, CodeEnvLanguages.PYTHON, pydesc, envName, null, null, tailBuilder, log,
                    pydesc.yarnPythonBin);
            break;
        }
        case R: {
            REnvDesc rdesc = AutomationNodeManagedEnvUtils.getEnvDesc(rootDir, REnvDesc.class);
            if (onlyIfNeeded && !rdesc.installJupyterSupport) {
                return;
            }
            CodeEnvLanguages.installJupyterSupport(authCtx, CodeEnvLanguages.R, rdesc, envName, null, null, tailBuilder, log,
                    rdesc.yarnRBin);
            break;
        }
        default:
            break;
        }

    }

    /**
     * Attempts removal for each bundle linked to the version regardless of the
     * installJupyterSupport flag. The description is re-read on each pass of the loop, and a
     * version with no links is left untouched.
     */
    public static void removeJupyterSupportForVersionedEnv(AuthCtx authCtx, EnvLang envLang, String envName,
            String version, SmartLogTailBuilder tailBuilder, File log)
            throws IOException, InterruptedException {
        File rootDir = AutomationNodeManagedEnvUtils.getEnvVersionDir(envLang, envName, version);
        for (String link: AutomationNodeManagedEnvUtils.listBundleLink(envLang, envName, version)) {
            Pair<String, String> projectKeyBundle = AutomationNodeManagedEnvUtils.readProjectKeyBundleFromLink(link);
            String projectKey = projectKeyBundle.first;
            String bundleId = projectKeyBundle.second;
            switch (envLang) {
            case PYTHON: {
                PythonEnvDesc pydesc = AutomationNodeManagedEnvUtils.getEnvDesc(rootDir, PythonEnvDesc.class);
                CodeEnvLanguages.removeJupyterSupport(authCtx, CodeEnvLanguages.PYTHON, pydesc, envName, projectKey, bundleId, tailBuilder, log);
                break;
            }
            case R: {
                REnvDesc rdesc = AutomationNodeManagedEnvUtils.getEnvDesc(rootDir, REnvDesc.class);
                CodeEnvLanguages.removeJupyterSupport(authCtx, CodeEnvLanguages.R, rdesc, envName, projectKey, bundleId, tailBuilder, log);
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * Reads the env root description and removes the env-wide kernel with null project key and
     * bundle id; no flag is checked.
     */
    public static void removeJupyterSupportForNonVersionedEnv(AuthCtx authCtx, EnvLang envLang, String envName,
            SmartLogTailBuilder tailBuilder, File log)
            throws IOException, InterruptedException {
        File rootDir = AutomationNodeManagedEnvUtils.getEnvDir(envLang, envName);
        switch (envLang) {
        case PYTHON: {
            PythonEnvDesc pydesc = AutomationNodeManagedEnvUtils.getEnvDesc(rootDir, PythonEnvDesc.class);
            CodeEnvLanguages.removeJupyterSupport(authCtx, CodeEnvLanguages.PYTHON, pydesc, envName, null, null, tailBuilder, log);
            break;
        }
        case R: {
            REnvDesc rdesc = AutomationNodeManagedEnvUtils.getEnvDesc(rootDir, REnvDesc.class);
            CodeEnvLanguages.removeJupyterSupport(authCtx, CodeEnvLanguages.R, rdesc, envName, null, null, tailBuilder, log);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Finds the version through the bundle's link and does nothing when the link is absent.
     * Removal output goes to acode-envs/logs/<language folder>/<envName>/removeJupyterSupport.log,
     * whose parent dirs are created first. The new tail builder is discarded after the call, so
     * only the log file keeps the output.
     */
    public static void removeJupyterSupportForEnv(AuthCtx authCtx, EnvLang envLang, String envName, String projectKey, String bundleId)
            throws IOException, InterruptedException {
        EnvVersionRef envVersionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(envLang, envName, projectKey, bundleId);
        if (envVersionRef != null) {
            String version = envVersionRef.envVersion;
            File rootDir = AutomationNodeManagedEnvUtils.getEnvVersionDir(envLang, envName, version);
            File log = ApplicationConfigurator.getFile("acode-envs", "logs", envLang.getFolderName(), envName,
                    "removeJupyterSupport.log");
            DKUFileUtils.mkdirsParent(log);
            SmartLogTailBuilder tailBuilder = new SmartLogTailBuilder();
            switch (envLang) {
            case PYTHON: {
                PythonEnvDesc pydesc = AutomationNodeManagedEnvUtils.getEnvDesc(rootDir, PythonEnvDesc.class);
                CodeEnvLanguages.removeJupyterSupport(authCtx, CodeEnvLanguages.PYTHON, pydesc, envName, projectKey, bundleId, tailBuilder, log);
                break;
            }
            case R: {
                REnvDesc rdesc = AutomationNodeManagedEnvUtils.getEnvDesc(rootDir, REnvDesc.class);
                CodeEnvLanguages.removeJupyterSupport(authCtx, CodeEnvLanguages.R, rdesc, envName, projectKey, bundleId, tailBuilder, log);
                break;
            }
            default:
                break;
            }
        }
    }
    
    /**
     * Shared by every method here; the add-resources methods report their swallowed failures
     * through it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.code-envs");
}
