/*
 * Defers deletion of old container images by appending batches of tags to a JSON file under the
 * global run folder. A Quartz job later deletes the batches older than a TTL and removes them from
 * the file. If the native cache cannot be built at startup, batches are deleted right away instead
 * of being saved. The file is the shared state: save, remove and read are synchronized on the
 * service, and each save or remove re-reads the file before writing it. Tags already queued for
 * the same Docker host are dropped from new batches, so each is deleted once.
 */
package com.daltetra.dip.containers.images;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.containers.images.builders.ImageBuilder;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.NativeCache;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service to delete in a lazy way old images in Image Registry.
 * Get the data in file system to delete them asynchronously
 */
@Service
public class ContainerExecImagesDeleterService {
    private static final DKULogger logger = DKULogger.getLogger("dku.containers.imagedeleter");

    /**
     * One queued batch: tags to delete, the build config used to reach the registry, and the time
     * it was queued.
     */
    public static class ImagesToDelete {
        /**
         * A random id per batch is the whole identity used by equals and hashCode, so two batches
         * holding the same tags stay distinct entries.
         */
        UUID uuid = UUID.randomUUID();
        long timestamp;
        Set<String> images;
        ImageBuildConfig imageBuildconfig;

        /**
         * Only DOCKER builders can share a host, compared by their docker builder config.
         * In-cluster and OpenShift batches never match, so they are never merged. An unknown
         * builder type throws out of add and therefore out of save.
         */
        boolean sameHost(ImagesToDelete imagestoDelete) {
            if (imageBuildconfig == null || imagestoDelete.imageBuildconfig == null) {
                return false;
            }
            if (imagestoDelete.imageBuildconfig.imageBuilderType != imageBuildconfig.imageBuilderType) {
                return false;
            }
            switch (imageBuildconfig.imageBuilderType) {
                case DOCKER:
                    return imageBuildconfig.dockerBuilderConfig.equals(imagestoDelete.imageBuildconfig.dockerBuilderConfig);
                case DKU_IN_CLUSTER:
                case OPENSHIFT:
                    return false;
                default:
                    throw new IllegalArgumentException("Unexpected builder type " + imageBuildconfig.imageBuilderType);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ImagesToDelete that = (ImagesToDelete) o;
            return Objects.equals(uuid, that.uuid);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(uuid);
        }
    }

    public static class AllImagesToDelete {
        List<ImagesToDelete> images = new ArrayList<>();

        /**
         * Removes from the incoming batch's own set every tag an existing same-host batch already
         * holds, and drops the batch if nothing is left. Example: queued {a, b}, incoming {b, c}:
         * stored as {c}, and b keeps the earlier batch's timestamp.
         */
        void add(ImagesToDelete imagestoDelete) {
            for (ImagesToDelete image : images) {
                if (image.sameHost(imagestoDelete)) {
                    imagestoDelete.images.removeAll(image.images);
                    if (imagestoDelete.images.isEmpty()) {
                        return;
                    }
                }
            }
            images.add(imagestoDelete);
        }
    }

    private static final RelFile IMAGES_DELETE_PATH = new RelFile(RelFile.global("run"), "images-to-delete.json");
    /**
     * Stays null when the constructor fails to build it, which switches addImagesToDelete to
     * immediate deletion.
     */
    private NativeCache.CachedReadWriteFS cache;

    public ContainerExecImagesDeleterService() {
        try {
            cache = NativeCache.build(DKUApp.getBaseFolderF());
        } catch (IOException e) {
            logger.error("Fail to build a native cache", e);
        }
    }

    public void addImagesToDelete(Set<String> images,
                                  ImageBuildConfig config) throws IOException {
        ImagesToDelete imagesToDelete = new ImagesToDelete();
        imagesToDelete.timestamp = System.currentTimeMillis();
        imagesToDelete.images = images;
        imagesToDelete.imageBuildconfig = config;
        if (cache == null) {
            // Cache was not built
            deleteDockerImages(imagesToDelete);
        } else {
            save(imagesToDelete);
        }
    }

    /**
     * The builder is created without a build directory or log. Tags are deleted one by one so that
     * one failure does not stop the rest; errors are only logged.
     */
    private void deleteDockerImages(ImagesToDelete toDelete) {
        if (toDelete.imageBuildconfig == null) {
            return;
        }
        ImageBuilder builder = ImageBuilderUtils.createFrom(toDelete.imageBuildconfig, null, null, null);
        for (String imageToDelete : toDelete.images) {
            try {
                logger.info("Trying to delete (old) image tag " + imageToDelete);
                builder.delete(List.of(imageToDelete), false, new HashMap<>());
            } catch (Exception ex) {
                logger.error("Could not delete old image", ex);
            }
        }
    }

    /**
     * Read-modify-write of the whole file. Being synchronized keeps two concurrent saves on this
     * service from losing each other's batches.
     */
    private synchronized void save(ImagesToDelete images) throws IOException {
        logger.info(String.format("Saving %d old images to delete ", images.images.size()));
        AllImagesToDelete read = cache.exists(IMAGES_DELETE_PATH) ? cache.readObject(IMAGES_DELETE_PATH, AllImagesToDelete.class) : new AllImagesToDelete();
        read.add(images);
        cache.writeObject(IMAGES_DELETE_PATH, read);
    }

    /**
     * Entries are matched by id, so batches saved after the job's read are kept because the file
     * is read again here.
     */
    private synchronized void remove(List<ImagesToDelete> images) throws IOException {
        if (images.isEmpty()) return;
        AllImagesToDelete read = cache.exists(IMAGES_DELETE_PATH) ? cache.readObject(IMAGES_DELETE_PATH, AllImagesToDelete.class) : new AllImagesToDelete();
        for (ImagesToDelete image : images) {
            read.images.remove(image);
        }
        cache.writeObject(IMAGES_DELETE_PATH, read);
    }

    /**
     * Checks for a null cache because the job calls this unconditionally. With no cache it returns
     * an empty list, and remove then exits on its empty check.
     */
    private synchronized AllImagesToDelete read() throws IOException {
        return (cache != null && cache.exists(IMAGES_DELETE_PATH)) ? cache.readObject(IMAGES_DELETE_PATH, AllImagesToDelete.class)
                : new AllImagesToDelete();
    }

    /**
     * Prevents Quartz from running two deletion passes at once.
     */
    @DisallowConcurrentExecution
    public static class ImagesDeleter implements Job {
        /**
         * Default TTL is 1000 * 3600 * 6 = 21,600,000 ms, i.e. six hours.
         */
        private static final int TTL = DKUApp.getProperty("dku.containers.imagesDeleteTTL.ms", 1000 * 3600 * 6);  // 6 hours

        @Autowired
        private ContainerExecImagesDeleterService imagesDeleteService;

        public ImagesDeleter() {
            // Quartz creates the job itself, so the service field is injected by hand here.
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public void execute(JobExecutionContext jec) throws JobExecutionException {
            try {
                long now = System.currentTimeMillis();
                AllImagesToDelete images = imagesDeleteService.read();
                logger.info("Checking old images to delete...");
                // A batch queued at time t is deleted once now exceeds t + TTL; with the default,
                // a batch queued seven hours ago qualifies and one queued five hours ago waits.
                List<ImagesToDelete> toDelete = images.images.stream().filter(s -> now - s.timestamp > TTL).collect(Collectors.toList());
                for (ImagesToDelete image : toDelete) {
                    imagesDeleteService.deleteDockerImages(image);
                }
                // Due batches are removed even when some of their deletions failed, because
                // deleteDockerImages catches errors; they are not retried.
                imagesDeleteService.remove(toDelete);
                logger.info("Done old images deletion");
            } catch (IOException e) {
                logger.error("Fail checking for old images deletion", e);
            }
        }
    }
}
