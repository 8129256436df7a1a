/*
 * Reply to a publication request, giving the target collection's id and display name and whether
 * the asset was already published.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.NonNull;

@UIModel
public class PrepareAssetPublicationResponse {
    public @NonNull String collectionId;
    public @NonNull String collectionDisplayName;
    public boolean assetAlreadyPublished;
}
