/*
 * Keeps per-project flags for geo, time, natural-language and image-view data, derived from
 * dataset schemas, column meanings and image view settings. Each update call only queues an
 * UpdateCommand on one worker thread, so reading, merging and replacing a project's cached value
 * never run concurrently for two commands. A command copies the cached usage, ORs in new flags and
 * replaces the cache entry only when the result differs; it never sets a flag back to false. A
 * changed project joins dirtyProjects and a debounced pub-sub event is published; the subscriber
 * registered in init then saves the cached value of each dirty project through the DAO.
 */
package com.daltetra.dip.server.services.projects;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.labeling.ImageViewSettings;
import com.daltetra.dip.meanings.MeaningsService;
import com.daltetra.dip.server.notifications.backend.ProjectFeaturesUsageSaveEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.shaker.server.SerializedMemTableV2;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheBuilder;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheLoader;
import com.daltetra.dss.shadelib.com.google.common.cache.LoadingCache;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProjectFeaturesUsageService {
    /**
     * Delay in milliseconds passed to publishWithDebounce; the log message in UpdateCommand.run
     * states the same 15 seconds as literal text.
     */
    private static final int SAVE_DEBOUNCE_MILLIS = 15_000;

    @Autowired
    private MeaningsService meaningsService;

    @Autowired
    private ProjectFeaturesUsageDAO projectFeaturesUsageDAO;
    @Autowired
    private PubSubService pubSub;

    /**
     * Replaced, not mutated, by init; until then it is empty, so no meaning counts as geo.
     */
    private List<String> geoMeanings = new ArrayList<>();

    /**
     * A miss loads from the DAO, and load failures reach get wrapped in ExecutionException; an
     * entry not read or written for 24 hours is dropped and reloaded from the DAO on next access.
     */
    private final LoadingCache<String, ProjectFeaturesUsage> cache = CacheBuilder.newBuilder().expireAfterAccess(24, TimeUnit.HOURS)
            .build(
                    new CacheLoader<String, ProjectFeaturesUsage>() {
                        public ProjectFeaturesUsage load(String projectKey) throws IOException {
                            return projectFeaturesUsageDAO.get(projectKey);
                        }
                    });

    /**
     * One thread runs every UpdateCommand in submission order, which keeps the read-copy-put
     * sequence in run free of interleaving between commands.
     */
    private final ExecutorService workerThread = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("ProjectFeaturesUsageServiceWork-%d").build());
    /**
     * Concurrent set because keys are added on the worker thread and removed by the pub-sub
     * callback, which may run on another thread.
     */
    private final Set<String> dirtyProjects = ConcurrentHashMap.newKeySet();

    @PostConstruct
    public void init() {
        logger.debug("Init ProjectFeaturesUsageService");
        geoMeanings = meaningsService.listGeoMeanings().stream().map((shortMeaningInfo) -> shortMeaningInfo.id).collect(Collectors.toList());
        // The event payload is ignored; every event saves whatever projects are dirty at that
        // moment.
        pubSub.subscribe("project-features-usage-save", (evt) -> saveDirtyProjects());
    }

    public ProjectFeaturesUsage get(String projectKey) throws IOException {
        try {
            return cache.get(projectKey);
        } catch (ExecutionException e) {
            // Unwraps the cache exception so callers see the DAO's own failure as the cause.
            throw new IOException(e.getCause());
        }
    }

    public void update(String projectKey, List<SerializedMemTableV2.Header> headers) {
        // A header with no selected type name maps to "", which falls to the geo lookup in
        // updateWithMeaning and sets nothing; collecting to a set drops duplicate names.
        Stream<String> meanings = headers.stream()
                .map((header) -> header.selectedType != null && header.selectedType.name != null ? header.selectedType.name : "");
        // No dataset is passed, so the image view flag and schema-based flags are left as they
        // were.
        update(projectKey, null, meanings.collect(Collectors.toSet()));
    }

    public void update(String projectKey, SerializedDataset dataset) {
        update(projectKey, dataset, null);
    }

    /**
     * Returns as soon as the command is queued; a null dataset skips schema and image checks, and
     * null detectedMeanings skips the meaning checks.
     */
    public void update(String projectKey, SerializedDataset dataset, Set<String> detectedMeanings) {
        Preconditions.checkNotNull(projectKey);
        workerThread.submit(new UpdateCommand(projectKey, detectedMeanings, dataset));
    }

    /**
     * Saves the latest cached value, so changes made after the event was published are included. A
     * key is removed before its value is read, even when saving fails, so it is not retried until
     * another change marks it dirty.
     */
    private void saveDirtyProjects() {
        logger.info("Saving features usage for dirty projects");
        for (Iterator<String> iterator = dirtyProjects.iterator(); iterator.hasNext(); ) {
            String projectKey = iterator.next();
            iterator.remove();
            try {
                logger.info("Saving features usage for project " + projectKey);
                // Reads the value current at save time, so several updates during the debounce
                // window produce one save; an expired entry is reloaded from the DAO.
                ProjectFeaturesUsage lastKnownUsage = cache.get(projectKey);
                projectFeaturesUsageDAO.save(lastKnownUsage);
            } catch (Exception e) {
                logger.error("Failed to save features usage for project " + projectKey, e);
            }
        }
    }

    private class UpdateCommand implements Runnable {

        private final String projectKey;
        private final Set<String> detectedMeanings;
        private final Schema schema;
        private final ImageViewSettings imageViewSettings;

        /**
         * Schema and image settings are taken from the dataset when the command is built, on the
         * caller's thread, not when it runs.
         */
        private UpdateCommand(String projectKey, Set<String> detectedMeanings, SerializedDataset dataset) {
            this.projectKey = projectKey;
            this.detectedMeanings = detectedMeanings;
            this.schema = dataset == null ? null : dataset.getSchema();
            this.imageViewSettings = dataset == null ? null : dataset.imageViewSettings;
        }

        @Override
        public void run() {
            ProjectFeaturesUsage existingUsage;
            try {
                existingUsage = cache.get(projectKey);
            } catch (Exception e) {
                logger.error("Failed to retrieve project features usage. Restarting from scratch.", e);
                // If loading fails, the merge proceeds from an empty usage for the project instead
                // of abandoning the update.
                existingUsage = new ProjectFeaturesUsage(projectKey);
            }
            // Works on a copy so existingUsage stays unchanged for the comparison below and the
            // cached object is never modified in place.
            ProjectFeaturesUsage updatedUsage = new ProjectFeaturesUsage(existingUsage);

            updateWithImageView(updatedUsage, imageViewSettings);
            if (schema != null) updateWithSchema(updatedUsage, schema);
            if (detectedMeanings != null) updateWithMeanings(updatedUsage, detectedMeanings);


            // When nothing changed, neither the cache nor dirtyProjects is touched, so no save is
            // scheduled.
            if (!existingUsage.equals(updatedUsage)) {
                cache.put(projectKey, updatedUsage);
                // Saving is debounced so that bursts of changes result in a single save
                if (!dirtyProjects.contains(projectKey)) {
                    dirtyProjects.add(projectKey);
                    logger.info("Feature usages change detected for project " + projectKey + ", saving projects it in 15 seconds.");
                    pubSub.publishWithDebounce("project-features-usage-save", new ProjectFeaturesUsageSaveEvent(), SAVE_DEBOUNCE_MILLIS);
                }
            }

        }

        private void updateWithMeanings(ProjectFeaturesUsage usage, Set<String> meanings) {
            for (String meaning : meanings) {
                updateWithMeaning(usage, meaning);
            }
        }

        private void updateWithMeaning(ProjectFeaturesUsage usage, String meaning) {
            // The four date meanings set the time flag and FreeText sets the natural-language
            // flag; any other meaning sets the geo flag only if it is in geoMeanings, and
            // otherwise ORs in false and leaves it as it was.
            switch (meaning) {
                case "DateSource":
                case "Date":
                case "DateOnly":
                case "DatetimeNoTz":
                    usage.hasTimeData = true;
                    break;
                case "FreeText":
                    usage.hasNLData = true;
                    break;
                default:
                    usage.hasGeoData |= geoMeanings.contains(meaning);
                    break;
            }
        }

        private void updateWithImageView(ProjectFeaturesUsage usage, ImageViewSettings imageViewSettings) {
            // Absent or disabled settings OR in false, so a flag set by an earlier update stays
            // set.
            usage.hasImageView |= imageViewSettings != null && imageViewSettings.enabled;
        }

        private void updateWithSchema(ProjectFeaturesUsage usage, Schema schema) {
            for (SchemaColumn column : schema.getColumns()) {
                Type type = column.getType();
                // Type and meaning are both checked: a temporal column with no meaning still sets
                // hasTimeData, and a string column whose meaning is in geoMeanings still sets
                // hasGeoData.
                usage.hasGeoData |= type.isGeo();
                usage.hasTimeData |= type.isTemporal();

                String meaning = column.getMeaning();
                if (meaning != null) updateWithMeaning(usage, meaning);
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.projects.features.usage");

}
