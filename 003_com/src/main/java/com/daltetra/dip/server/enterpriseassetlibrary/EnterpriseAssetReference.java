/*
 * Immutable pair of collection ID and asset ID that names one library asset; note that the
 * constructor takes the collection first.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class EnterpriseAssetReference {

	private final String assetId;
	private final String collectionId;

	public EnterpriseAssetReference(String collectionId, String assetId) {
		this.collectionId = collectionId;
		this.assetId = assetId;
	}

	public String getAssetId() {
		return assetId;
	}

	public String getCollectionId() {
		return collectionId;
	}
}
