/*
 * Uploads the jars that Spark yarn-cluster jobs need and saves a cache that maps each local file
 * to its remote path and URI, so unchanged files are not sent again. preload reuses the stored
 * cache only when the given settings are JSON-equal to the ones it was built with; otherwise it
 * starts from an empty cache, then runs PreloadThread as a future. The thread lists the local jars
 * and skips those whose size and modification time match their cache entry. It clears the remote
 * copies of changed files, uploads changed and new files, and saves the merged cache in a write
 * transaction. Entries for files no longer in the local list are carried over unchanged.
 */
package com.daltetra.dip.spark.yarnaware;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.cluster.SparkSettings.YarnClusterSettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgressState.StateUnit;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.yarnaware.YarnClusterCache.YarnClusterFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class YarnClusterService {
    @Autowired
    private YarnClusterCacheDAO yarnClusterCacheDAO;

    @Autowired
    private FutureService futureService;

    @Autowired
    private TransactionService transactionService;

    public FutureResponse<String> preload(AuthCtx authCtx, SparkSettings.YarnClusterSettings yarnClusterSettings) throws Exception {
        YarnClusterCache oldCache = yarnClusterCacheDAO.getUnsafe();
        // Any difference in settings discards the whole cache, so every file is uploaded again.
        if (!JSON.jsonEquals(yarnClusterSettings, oldCache.yarnClusterSettings)) {
            oldCache = new YarnClusterCache();
        }
        PreloadThread ft = new PreloadThread(authCtx, yarnClusterSettings, oldCache);
        return futureService.runFuture(ft, 100l, new TypeToken<FutureResponse<String>>() {});
    }

    private class PreloadThread extends SimpleFutureThread<String> {
        private final FuturePayload futurePayload;
        private final AuthCtx authCtx;
        private final YarnClusterSettings yarnClusterSettings;
        private final YarnClusterCache oldCache;

        private PreloadThread(AuthCtx authCtx, YarnClusterSettings yarnClusterSettings, YarnClusterCache oldCache) {
            super(authCtx);
            this.authCtx = authCtx;
            this.yarnClusterSettings = yarnClusterSettings;
            this.oldCache = oldCache;
            futurePayload = FuturePayload.newSimple("preload_yarn_cluster", "Preload files for yarn-cluster apps");
        }

        @Override
        protected String compute() throws Exception {
            // Uploads happen before the transaction opens, and the cache is saved only if
            // doPreload returns; if it throws, the stored cache is left as it was even when some
            // files were already uploaded.
            YarnClusterCache newCache = doPreload(authCtx, yarnClusterSettings, oldCache);
            try (RWTransaction tr = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                yarnClusterCacheDAO.save(newCache);
                tr.commit("Save preloaded files list");
            }
            return "done";
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        private YarnClusterCache doPreload(AuthCtx authCtx, YarnClusterSettings yarnClusterSettings, YarnClusterCache oldCache) throws Exception {
            List<File> localFiles = getFilesToUpload();

            List<SimpleKeyValue> sparkConf = Lists.newArrayList();
            // Force keeping temp files
            sparkConf.add(new SimpleKeyValue("dku.keep.yarn.cluster.temp.files", "true"));
            // The outer progress state has 3 steps, one for each preloadingState.increment below:
            // scanning, clearing and uploading.
            try (SparkYarnClusterHelper helper = new SparkYarnClusterHelper(authCtx, "__dku-yarn-cluster-cached-files", yarnClusterSettings, sparkConf);
                    final AutocloseableFutureProgressState preloadingState = FutureProgress.pushAutoCloseableState("Preloading", 3, StateUnit.NONE);){

                List<File> toUpload = Lists.newArrayList();
                List<YarnClusterCache.YarnClusterFile> toReplace = Lists.newArrayList();
                for (File localFile : localFiles) {
                    // Cache entries are looked up by absolute local path.
                    YarnClusterCache.YarnClusterFile cachedFile = oldCache.getEntryFor(localFile.getAbsolutePath());
                    if (cachedFile != null) {
                        // A file with the same size and modification time is skipped; a jar
                        // rebuilt with the same size but a newer time goes into both lists, so its
                        // old remote copy is cleared and it is uploaded again.
                        if (cachedFile.size == localFile.length() && cachedFile.lastModified == localFile.lastModified()) {
                            continue;
                        } else {
                            toUpload.add(localFile);
                            toReplace.add(cachedFile);
                        }
                    } else {
                        toUpload.add(localFile);
                    }
                }
                preloadingState.increment(1);
                logger.info("Found " + toUpload.size() + " files to upload, and " + toReplace.size() + " to replace");

                try(final AutocloseableFutureProgressState clearingState = FutureProgress.pushAutoCloseableState("Clearing", toReplace.size(), StateUnit.NONE)) {
                    for (YarnClusterFile cached : toReplace) {
                        // Old remote copies of changed files are cleared before any upload starts.
                        helper.clear(cached.remotePath);
                        clearingState.increment(1);
                    }
                }
                preloadingState.increment(1);

                List<YarnClusterCache.YarnClusterFile> newUploaded = Lists.newArrayList();
                try(final AutocloseableFutureProgressState uploadingState = FutureProgress.pushAutoCloseableState("Uploading", toUpload.size(), StateUnit.NONE)) {
                    for (File localFile : toUpload) {
                        // The path returned by the helper is what gets stored and later cleared,
                        // not a path built here.
                        String uploaded = helper.uploadKeepName(localFile);

                        YarnClusterCache.YarnClusterFile remoteFile = new YarnClusterCache.YarnClusterFile();
                        remoteFile.localPath = localFile.getAbsolutePath();
                        remoteFile.size = localFile.length();
                        remoteFile.lastModified = localFile.lastModified();
                        remoteFile.remotePath = uploaded ;
                        remoteFile.remoteUri = helper.getURIForUploadedPath(uploaded);

                        newUploaded.add(remoteFile);
                        uploadingState.increment(1);
                    }
                }
                preloadingState.increment(1);

                YarnClusterCache newCache = new YarnClusterCache();
                // These copied settings are what the next preload compares against to decide
                // whether the cache can be reused.
                newCache.yarnClusterSettings = (YarnClusterSettings)JSON.deepCopy(yarnClusterSettings);

                for (YarnClusterFile f : oldCache.cached) {
                    // Entries collected in toReplace are dropped so that replaced files are
                    // represented by their new uploads, which are added after this loop.
                    if (!toReplace.contains(f)) {
                        newCache.cached.add(f);
                    }
                }
                newCache.cached.addAll(newUploaded);

                return newCache;
            }
        }

        /**
         * Collects, in order, jars from each ivy run configuration not excluded by shouldExclude,
         * the two Spark assembly jars, the shaded library jars, the dist jars, and the third-party
         * jars.
         */
        private List<File> getFilesToUpload() {
            List<File> localFiles = Lists.newArrayList();
            // files that are needed for Spark workers/driver to run DSS code
            for (String runConf : SparkJobHelper.IVY_RUN_CONFS) {
                for (File f : DKUFileUtils.listJarFiles(new File(ApplicationConfigurator.getInstallFolder() + "/lib/ivy/" + runConf))) {
                    if (SparkJobHelper.shouldExclude(f.getName())) {
                        continue;
                    }
                    localFiles.add(f);
                }
            }

            // spark assembly jars
            List<String> scalaDists = ImmutableList.of("dss-spark-public", "dss-spark-main");
            // Both assembly jars are taken for Scala 2.12 only.
            String scalaVersion = "2.12";
            for (String scalaDist : scalaDists) {
                localFiles.add(SparkJobHelper.getSparkJar(scalaVersion, scalaDist));
            }

            // shaded lib jars
            SparkJobHelper.addShadedLibJars(localFiles);

            // dist jars
            for (String dist : SparkJobHelper.JARS_TO_SEND_TO_SPARK) {
                localFiles.add(new File(ApplicationConfigurator.getInstallFolder() + "/dist/" + dist));
            }

            // third-party jars, except the hive UDF one
            for (File f : DKUFileUtils.listJarFiles(new File(ApplicationConfigurator.getInstallFolder() + "/lib/third"))) {
                // Skipped by a substring match on the file name, so any jar whose name contains
                // this text is left out.
                if (!f.getName().contains("daltetra-hive-udf")) {
                    localFiles.add(f);
                }
            }

            return localFiles;
        }

    }
    private static final Logger logger = Logger.getLogger("dku.yarn.cluster.cache");
}
