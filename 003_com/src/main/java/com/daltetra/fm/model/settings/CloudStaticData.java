/*
 * Data shapes for a cloud's volume and instance-type choices: each part holds a list of offered
 * options plus the default values to apply, and callers pick an instance type by exact id.
 */
package com.daltetra.fm.model.settings;

import com.daltetra.fm.server.instances.InstancesController;

import java.util.ArrayList;
import java.util.List;

public class CloudStaticData {
	public DataVolumeSettings dataVolumeSettings = new DataVolumeSettings();
	public InstanceTypesSettings instanceTypesSettings = new InstanceTypesSettings();

	public static class DataVolumeSettings {
		/**
		 * Offered volume types; defaultVolumeType is expected to match one of them, but nothing
		 * here enforces it.
		 */
		public List<InstancesController.IdAndLabel> volumeTypes = new ArrayList<>();
		public String defaultVolumeType;
		public int defaultVolumeSizeGB;
		public int defaultVolumeSizeMaxGB;
		public double defaultOverCapacityRatio = 0.7;
		public double defaultGrowthFactor = 1.4;
	}

	public static class InstanceTypesSettings {
		public List<CloudInstanceType> cloudInstanceTypes = new ArrayList<>();
		public String defaultCloudInstanceType;

		/**
		 * Linear scan comparing each entry's id to the argument, so an entry with a null id throws
		 * NullPointerException; an unmatched id throws IllegalArgumentException rather than
		 * returning null.
		 */
		public CloudInstanceType getById(String id) {
			for (CloudInstanceType cit : cloudInstanceTypes) {
				if (cit.id.equals(id)) {
					return cit;
				}
			}
			throw new IllegalArgumentException("Unknown cloud instance type: " + id);
		}
	}
	
	public static class CloudInstanceType {
		public String id;
		public String label;
	}

}
