/*
 * Builds identity summaries of published items from a config PublishedItem, plus typed list
 * wrappers for them. Each summary takes the id, the name and both version tags from the item, then
 * collects package ids through addPackageId into a set that its subclass owns. That set holds
 * version ids for API services and bundle ids for projects. The list wrappers expose one
 * getItems/setItems pair over a differently named field in each subclass.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.dip.apideployer.datamodel.config.PublishedItem;
import com.daltetra.dip.coremodel.VersionTag;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractPublishedItemBasicInfo {
    public String id;
    public String name;
    public VersionTag creationTag;
    public VersionTag versionTag;

    /**
     * A null item throws NullPointerException on the first field read.
     */
    protected AbstractPublishedItemBasicInfo(PublishedItem item) {
        this.id = item.id;
        this.name = item.name;
        this.versionTag = item.versionTag;
        this.creationTag = item.creationTag;
    }

    public static class PublishedAPIServiceBasicInfo extends AbstractPublishedItemBasicInfo {
        public Set<String> versionsIds;

        public PublishedAPIServiceBasicInfo(PublishedItem item) {
            super(item);
            this.versionsIds = new HashSet<>();
        }

        /**
         * Stored in a HashSet, so adding the same version id twice keeps one entry, and iteration
         * order is not preserved.
         */
        @Override
        public void addPackageId(String id) {
            versionsIds.add(id);
        }
    }

    public static class PublishedProjectBasicInfo extends AbstractPublishedItemBasicInfo {
        public Set<String> bundleIds;
        public FullImageInfo imageInfo;

        /**
         * imageInfo is stored as given and may be null, while bundleIds starts empty.
         */
        public PublishedProjectBasicInfo(PublishedItem item, FullImageInfo imageInfo) {
            super(item);
            this.bundleIds = new HashSet<>();
            this.imageInfo = imageInfo;
        }

        @Override
        public void addPackageId(String id) {
            // Same set rules as versionsIds: duplicate bundle ids collapse into one entry.
            bundleIds.add(id);
        }
    }

    /**
     * Lets code handle either list type generically. Each subclass keeps its items in its own
     * field, and getItems returns null until setItems is called.
     */
    public abstract static class PublishedItemBasicInfoList<T extends AbstractPublishedItemBasicInfo> {

        public abstract void setItems(List<T> items);
        public abstract List<T> getItems();
    }

    public static class PublishedAPIServiceBasicInfoList extends PublishedItemBasicInfoList<PublishedAPIServiceBasicInfo> {
        public List<PublishedAPIServiceBasicInfo> services;

        @Override
        public void setItems(List<PublishedAPIServiceBasicInfo> services) {
            this.services = services;
        }

        @Override
        public List<PublishedAPIServiceBasicInfo> getItems() {
            return services;
        }
    }

    public static class PublishedProjectBasicInfoList extends PublishedItemBasicInfoList<PublishedProjectBasicInfo> {
        public List<PublishedProjectBasicInfo> projects;

        @Override
        public void setItems(List<PublishedProjectBasicInfo> projects) {
            this.projects = projects;
        }

        @Override
        public List<PublishedProjectBasicInfo> getItems() {
            return projects;
        }
    }

    public abstract void addPackageId(String id);
}
