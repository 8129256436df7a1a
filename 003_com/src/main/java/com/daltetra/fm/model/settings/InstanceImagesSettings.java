/*
 * A catalogue of machine images, each with per-cloud, per-region entries, plus a default image id.
 * Callers first pick an image by id with get, then ask it for the reference to use in a region.
 * AWS lookups need an exact region match. Azure falls back from region-specific entries to any URN
 * or VHD entry. GCP tries exact, then prefix, then region-less entries. Every lookup throws
 * IllegalArgumentException when nothing matches, never null.
 */
package com.daltetra.fm.model.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class InstanceImagesSettings {
	public static class InstanceImage {
		public String id;
		public String label;
		public List<AWSAMI> awsAMIs = new ArrayList<>();
		public List<AzureMI> azureMIs = new ArrayList<>();
		public List<GCPCI> gcpCIs = new ArrayList<>();

		/**
		 * Returns the first entry whose region equals the argument; a null region throws
		 * NullPointerException before any comparison.
		 */
		public String getAMIIdForRegion(String region) {
			for (AWSAMI ami : awsAMIs) {
				if (region.equals(ami.region)) {
					return ami.awsAMIId;
				}
			}
			throw new IllegalArgumentException("No known AMI id for image id: " + id + " in region " + region);
		}

		/**
		 * Entries with neither field set are skipped in each pass. For example, with region "r1"
		 * and entries [{region r1, vhdUrl v}, {imageUrn u}], the first pass returns VHD v. If the
		 * region were "r2", it would return URN u. The second pass never returns imageId.
		 */
		public AzureInstanceImageReference getAzureImageReferenceForRegion(String region) {
			/* 
			 * Region-specific entries first: we prefer RESOURCE_ID VS VHD URL if both are available.
			 */
			for (AzureMI ami : azureMIs) {
				// The explicit null check means a null region never matches an entry that has no
				// region; those entries can only be reached by the fallback pass.
				if (Objects.equals(region,ami.region) && ami.region != null) {
					if (StringUtils.isNotBlank(ami.imageId)) {
						return new AzureInstanceImageReference(ami.imageId, AzureImageType.RESOURCE_ID);
					} else if (StringUtils.isNotBlank(ami.vhdUrl)) {
						return new AzureInstanceImageReference(ami.vhdUrl, AzureImageType.VHD, ami.metadata);
					}	
				}
			}
			/* 
			 * Then fall back on any URN or VHD URL, whatever the region
			 */
			for (AzureMI ami : azureMIs) {
				// Entry order decides the result here: the first entry with a URN or VHD URL wins,
				// even if a later one has a region closer to the one asked for.
				if (StringUtils.isNotBlank(ami.imageUrn)) {
					return new AzureInstanceImageReference(ami.imageUrn, AzureImageType.URN);
				} else if (StringUtils.isNotBlank(ami.vhdUrl)) {
					return new AzureInstanceImageReference(ami.vhdUrl, AzureImageType.VHD, ami.metadata);
				}
			}
			throw new IllegalArgumentException("No known MI id or URN for image id: " + id + " in region " + region);
		}

		/**
		 * Unlike getAzureImageReferenceForRegion, there is no fallback. It can also return null or
		 * blank when the matching entry only has a URN or VHD URL.
		 */
		public String getAzureImageIdForRegion(String region) {
			for (AzureMI ami : azureMIs) {
				if (region.equals(ami.region)) {
					return ami.imageId;
				}
			}
			throw new IllegalArgumentException("No known MI id for image id: " + id + " in region " + region);
		}

		public String getGCPCIIdForRegion(String region) {
			// A null or blank region becomes "", so it matches only entries whose region is
			// exactly "" in the first pass.
			String regionNN = StringUtils.defaultIfBlank(region, "");
			for (GCPCI ami : gcpCIs) {
				if (regionNN.equals(ami.region)) {
					return ami.gcpCIId;
				}
			}
			for (GCPCI ami : gcpCIs) {
				// Treats an entry's region as a prefix of the request, so a request of "zone-a-1"
				// is served by an entry with region "zone-a". Empty entry regions are excluded
				// here so they only act as the last-resort wildcard below.
				if (!StringUtils.isEmpty(ami.region) && regionNN.startsWith(ami.region)) {
					return ami.gcpCIId;
				}
			}
			for (GCPCI ami : gcpCIs) {
				// Entries with no region act as a default for any region.
				if (StringUtils.isEmpty(ami.region)) {
					return ami.gcpCIId;
				}
			}
			throw new IllegalArgumentException("No known CI id for image id: " + id + " in region " + region);
		}
	}

	static class AWSAMI {
		public String region;
		public String awsAMIId;
	}

	static class AzureMI {
		public String region;
		public String imageId;
		public String imageUrn;
		public String vhdUrl;
		public AzureImageMetadata metadata;
	}

	public static class AzureImageMetadata {
		public String publisher;
		public String offer;
		public String SKU;
		public String version;
		public String imageNameSuffix;
	}


	static class GCPCI {
		public String region;
		public String gcpCIId;
	}

	/**
	 * Linear search by exact id; an unknown id throws instead of returning null, and an entry with
	 * a null id throws NullPointerException.
	 */
	public InstanceImage get(String id) {
		for (InstanceImage ii : images) {
			if (ii.id.equals(id)) {
				return ii;
			}
		}
		throw new IllegalArgumentException("Unknown image id: " + id);
	}

	public static enum AzureImageType {URN, RESOURCE_ID, VHD}
	/**
	 * Pairs a reference string with how to interpret it. Metadata is only ever supplied for VHD
	 * references and stays null otherwise.
	 */
	public static class AzureInstanceImageReference {
		public String reference;
		public AzureImageType type;
		public AzureImageMetadata azureImageMetadata = null;

		public AzureInstanceImageReference(String reference, AzureImageType type) {
			this.reference = reference;
			this.type = type;
			this.azureImageMetadata = null;
		}

		public AzureInstanceImageReference(String reference, AzureImageType type, AzureImageMetadata metadata) {
			this.reference = reference;
			this.type = type;
			this.azureImageMetadata = metadata;
		}
	}

	public List<InstanceImage> images = new ArrayList<>();
	public String defaultImageId;
}
