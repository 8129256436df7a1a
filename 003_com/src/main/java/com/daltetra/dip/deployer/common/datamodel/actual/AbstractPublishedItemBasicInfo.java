/*
 * Summarizes published API services and projects for listing. The base copies id, name, version
 * tag and creation tag from a PublishedItem, and each subclass adds the set of package ids taken
 * from the PublishedPackageInfo list it is given. The list wrappers expose their items through the
 * generic setItems and getItems methods, so callers can fill either kind the same way while each
 * wrapper stores the items under its own field name.
 */
package com.daltetra.dip.deployer.common.datamodel.actual;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.deployer.common.datamodel.config.PublishedItem;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.FullImageInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class AbstractPublishedItemBasicInfo {

	public String id;
	public String name;
	public VersionTag creationTag;
	public VersionTag versionTag;

	
	protected AbstractPublishedItemBasicInfo(PublishedItem item) {
		this.id = item.id;
		this.name = item.name;
		this.versionTag = item.versionTag;
		this.creationTag = item.creationTag;
	}
	
	public static class PublishedAPIServiceBasicInfo extends AbstractPublishedItemBasicInfo {
		public Set<String> versionsIds = new HashSet<>();

		public PublishedAPIServiceBasicInfo(PublishedItem item, List<PublishedPackageInfo> packageInfos) {
			super(item);
			// Replaces the initial HashSet with an unmodifiable set of package ids; duplicate ids
			// collapse to one entry, and a null list or null id throws NullPointerException.
			versionsIds = packageInfos.stream().map(p -> p.id).collect(Collectors.toUnmodifiableSet());
		}
	}

	public static class PublishedProjectBasicInfo extends AbstractPublishedItemBasicInfo {
		public Set<String> bundleIds = new HashSet<>();
		public FullImageInfo imageInfo;

		public PublishedProjectBasicInfo(PublishedItem item, FullImageInfo imageInfo, List<PublishedPackageInfo> packageInfos) {
			super(item);
			this.imageInfo = imageInfo;
			// Builds the project's bundle id set the same way as the service versions set, so it
			// is also unmodifiable, de-duplicated and rejects null ids.
			bundleIds = packageInfos.stream().map(p -> p.id).collect(Collectors.toUnmodifiableSet());
		}
	}

	public static abstract class PublishedItemBasicInfoList<T extends AbstractPublishedItemBasicInfo> {
		/**
		 * Implementations store the given list as is, and getItems returns that same list, or null
		 * before setItems has been called.
		 */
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
		public List<PublishedAPIServiceBasicInfo> getItems(){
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
		public List<PublishedProjectBasicInfo> getItems(){
			return projects;
		}
	}
}
