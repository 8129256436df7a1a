/*
 * Produces SHA-256 fingerprints that track a webapp's inputs: its sensitive settings, optionally
 * its Python and R project libraries, and its static directories, both in the transaction file
 * system and in the lib area on disk. Two FingerprintComputer instances with separate caches serve
 * these two sources. One reads through the current read transaction, and the other reads through a
 * NativeFS rooted at the lib directory. setupResourcesLocations runs as a PostConstruct step and
 * must come before computeResourcesDirectoryFingerprint, because it builds that NativeFS and the
 * accepted lib roots. Library paths come from each project's external-libraries.json, including
 * those of projects it imports, and are kept within those projects' lib directories.
 */
package com.daltetra.dip.security.trust;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.webapps.WebApp;
import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FingerprintService {

    /**
     * Entries expire after a day without access; clearCache empties only this transaction-side
     * cache.
     */
    private final Cache<RelFile, FingerprintComputer.Fingerprint> cache = CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.DAYS)
            .build();
    private final FingerprintComputer fingerprintComputer = new FingerprintComputer(cache);

    private NativeFS libNativeFs;
    private final Cache<RelFile, FingerprintComputer.Fingerprint> libCache = CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.DAYS)
            .build();
    private final FingerprintComputer libFingerprintComputer = new FingerprintComputer(libCache);
    /**
     * The roots under lib that computeResourcesDirectoryFingerprint accepts; filled once in
     * setupResourcesLocations.
     */
    private final List<RelFile> libRoots = Lists.newArrayList();

    @PostConstruct
    public void setupResourcesLocations() throws IOException {
        File libProjects = ApplicationConfigurator.getFile("lib", "projects");
        File libCodeStudio = ApplicationConfigurator.getFile("lib", "code_studio");
        File libUser = ApplicationConfigurator.getFile("lib", "user-data");

        File libDir = ApplicationConfigurator.getFile("lib");
        libNativeFs = NativeFS.from(libDir).build();

        for (File libSubDir : new File[] {libProjects, libCodeStudio, libUser}) {
            // Each root is created if it does not exist, then stored relative to the lib
            // directory.
            DKUFileUtils.mkdirs(libSubDir);
            libRoots.add(libNativeFs.relativize(libSubDir));
        }
    }


    public byte[] computeDirectoriesFingerprint(List<RelFile> pathsToScan) throws IOException {
        // Requires an open read transaction on this thread; the TransactionRef is passed as the
        // ReadOnlyFS to scan.
        TransactionRef t = TransactionContext.retrieveRead();
        return fingerprintComputer.getFingerprint(t, pathsToScan);
    }

    public byte[] computeDirectoryFingerprint(RelFile pathToScan) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        return fingerprintComputer.getFingerprint(t, pathToScan);
    }

    public byte[] computeResourcesDirectoryFingerprint(File pathToScan) throws IOException {
        // Two checks apply: the file must lie under lib, then under one of the three roots. For
        // example, lib/projects/KEY/static passes, while lib/other/x is rejected with an
        // IOException.
        if (!DKUFileUtils.isWithin(libNativeFs.getRoot(), pathToScan)) {
            throw new IOException("No resources nativeFS for " + pathToScan.getAbsolutePath());
        }
        RelFile rf = libNativeFs.relativize(pathToScan);

        for (RelFile lib : libRoots) {
            if (lib.isAncestorOf(rf)) {
                return libFingerprintComputer.getFingerprint(libNativeFs, Lists.newArrayList(rf));
            }
        }
        throw new IOException("No acceptable resource location for " + pathToScan.getAbsolutePath());
    }

    public void clearCache() {
        cache.invalidateAll();
    }

    public String computeWebAppFingerprint(WebApp webApp, AuthCtx authCtx) throws IOException, DKUSecurityException {
        logger.debug("Computing fingerprint of webapp " + webApp.getFullId());
        Stopwatch sw = Stopwatch.createStarted();
        MessageDigest digester = DigestUtils.getSha256Digest();
        // Sensitive settings come first, then the optional library digests, then the two
        // static-directory digests, always in this order, so the same inputs yield the same hex
        // string.
        digester.update(webApp.fingerprintOfSensitiveSettings(authCtx));

        if (webApp.params.isLoadingPythonLibraries()) {
            digester.update(computePythonProjectLibrariesFingerprint(webApp.projectKey));
        }

        if (webApp.params.isLoadingRLibraries()) {
            digester.update(computeRProjectLibrariesFingerprint(webApp.projectKey));
        }

        // The static directory is hashed from two places: under the project's lib in the
        // transaction file system, and under lib/projects on disk, which setupResourcesLocations
        // made an accepted root.
        digester.update(computeDirectoryFingerprint(new RelFile("projects", webApp.projectKey, "lib", "static")));
        digester.update(computeResourcesDirectoryFingerprint(ApplicationConfigurator.getFile("lib", "projects", webApp.projectKey, "static")));

        // Hex-encoding the 32-byte SHA-256 digest gives a 64-character string.
        String fingerprint = Hex.encodeHexString(digester.digest());
        logger.debug("Computed fingerprint " + fingerprint + " in " + sw.elapsed(TimeUnit.MILLISECONDS) + "ms");
        return fingerprint;
    }

    /**
     * The function selects which path set of ExternalLibraries to scan, pythonPath or rsrcPath, so
     * Python and R share this one traversal.
     */
    private byte[] computeProjectLibrariesFingerprint(String projectKey, Function<DSSGitModel.ExternalLibraries, Set<String>> pathGetterForLibType) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile projectLibrariesDir = new RelFile("projects", projectKey, "lib");
        RelFile externalLibsFile = projectLibrariesDir.append("external-libraries.json");
        DSSGitModel.ExternalLibraries externalLibs = t.readObjectDefaultUnsafe(externalLibsFile, DSSGitModel.ExternalLibraries.class);

        List<RelFile> pathsToScan = new ArrayList<>();

        // Paths for files included in this project
        for (String pathInLib : pathGetterForLibType.apply(externalLibs)) {
            // These paths come from the project's JSON and are joined without a traversal check,
            // so the isChildOf test that follows is what keeps entries such as ../../other inside
            // the lib directory; rejected entries are logged and skipped.
            RelFile rf = projectLibrariesDir.appendPath_withoutDirectoryTraversalCheck(pathInLib);
            if (rf.isChildOf(projectLibrariesDir)) {
                pathsToScan.add(rf);
            } else {
                logger.warn("Ignored path in " + externalLibsFile + ": " + pathInLib);
            }
        }

        // Paths for libraries included from other projects
        for (String importedProjectKey : externalLibs.getNonNullLibrariesFromProjects()) {
            // Imported projects contribute their own path lists for the same language, but their
            // own imports are not followed, so inclusion goes only one level deep.
            RelFile importedProjectLibrariesDir = new RelFile("projects", importedProjectKey, "lib");
            DSSGitModel.ExternalLibraries importedProjectExternalLibs = t.readObjectDefaultUnsafe(importedProjectLibrariesDir.append("external-libraries.json"), DSSGitModel.ExternalLibraries.class);
            for (String pathInLib : pathGetterForLibType.apply(importedProjectExternalLibs)) {
                RelFile rf = importedProjectLibrariesDir.appendPath_withoutDirectoryTraversalCheck(pathInLib);
                if (rf.isChildOf(importedProjectLibrariesDir)) {
                    pathsToScan.add(rf);
                } else {
                    logger.warn("Ignored path in " + externalLibsFile + ": " + pathInLib);
                }
            }
        }
        // The combined list goes through getFingerprint, which sorts it, so the order of paths in
        // the JSON files does not change the digest.
        logger.debug("Scanned libraries: " + StringUtils.join(pathsToScan, ":"));
        return computeDirectoriesFingerprint(pathsToScan);
    }

    private byte[] computePythonProjectLibrariesFingerprint(String projectKey) throws IOException {
        return computeProjectLibrariesFingerprint(projectKey, externalLibraries -> externalLibraries.pythonPath);
    }

    private byte[] computeRProjectLibrariesFingerprint(String projectKey) throws IOException {
        return computeProjectLibrariesFingerprint(projectKey, externalLibraries -> externalLibraries.rsrcPath);
    }

    private static final DKULogger logger = DKULogger.getLogger(FingerprintService.class);
}
