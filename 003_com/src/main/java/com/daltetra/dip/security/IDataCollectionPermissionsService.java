/*
 * Declares the permission operations for data collections. It covers querying and enforcing
 * collection privileges and gating creation and publishing. It also checks whether an object is
 * reachable through a readable collection and whether a collection holds a given item.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.server.services.ITaggingService;

import java.io.IOException;

public interface IDataCollectionPermissionsService {
	/**
	 * The has form answers with a boolean, while the check form below is declared to report
	 * refusal by throwing DKUSecurityException.
	 */
	boolean hasDataCollectionPrivileges(AuthCtx authCtx, DataCollection dataCollection, Privileges.DataCollectionLevelPrivilegeType... privileges) throws DKUSecurityException;

	void checkDataCollectionPrivileges(AuthCtx authCtx, DataCollection dataCollection, Privileges.DataCollectionLevelPrivilegeType... privileges) throws DKUSecurityException;

	/**
	 * The creation and publishing gates take a DSSAuthCtx rather than an AuthCtx and signal
	 * refusal through UnauthorizedException.
	 */
	void checkMayCreateDataCollections(DSSAuthCtx authCtx) throws UnauthorizedException;

	void checkMayPublishToDataCollections(DSSAuthCtx authCtx) throws UnauthorizedException;

	boolean isObjectContainedInAnyReadableDataCollection(AuthCtx authCtx, String projectKey, ITaggingService.TaggableType objectType, String objectId) throws IOException, DKUSecurityException;
	
	void checkDataCollectionActuallyContainsItem(DataCollection colLink, AbstractDataCollectionItemRef stdItemRef) throws UnauthorizedException;
	
}
