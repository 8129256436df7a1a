/*
 * Message codes for file-system provider errors, each pairing a short human-readable title with a
 * FixabilityCategory that says who can resolve the failure. The code string exposed through
 * MessageCode is the constant's own name. Renaming a constant therefore changes the code reported
 * to callers, while the title can change freely.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;

public enum FSProviderCodes implements MessageCode {
	// Providers
	ERR_FSPROVIDER_INVALID_CONFIG("Invalid configuration", FixabilityCategory.USER_CONFIG_OR_ADMIN),


	// HTTP provider
	ERR_FSPROVIDER_HTTP_INVALID_URI("Invalid URI in HTTP source", FixabilityCategory.USER_CONFIG),
	ERR_FSPROVIDER_HTTP_CONNECTION_FAILED("HTTP connection failed", FixabilityCategory.THIRD_PARTY_SYSTEM_CONNECTION),
	ERR_FSPROVIDER_HTTP_REQUEST_FAILED("HTTP request failed", FixabilityCategory.THIRD_PARTY_SYSTEM_CONNECTION),
	/**
	 * Unlike the two codes above, a request that returned an error status is classed as
	 * THIRD_PARTY_SYSTEM rather than as a connection problem.
	 */
	ERR_FSPROVIDER_HTTP_REQUEST_FAILED_STATUS("HTTP request returned an error", FixabilityCategory.THIRD_PARTY_SYSTEM),
	
	// FS like
	ERR_FSPROVIDER_FSLIKE_REACH_OUT_OF_ROOT("Illegal attempt to access data out of connection root path", FixabilityCategory.USER_CONFIG),
	ERR_FSPROVIDER_ILLEGAL_PATH("Illegal elements in path", FixabilityCategory.USER_CONFIG_OR_ADMIN),
	
	// SSH
	ERR_FSPROVIDER_SSH_CONNECTION_FAILED("SSH connection failed", FixabilityCategory.THIRD_PARTY_SYSTEM_CONNECTION),
	
	// Local
	ERR_FSPROVIDER_LOCAL_LIST_FAILED("Failed to list files", FixabilityCategory.UNKNOWN),

	// Azure
	ERR_FSPROVIDER_AZURE_PERMISSION("Azure permission denied", FixabilityCategory.USER_CONFIG_OR_ADMIN),
	ERR_FSPROVIDER_AZURE_CONNECTION("Azure connection failed", FixabilityCategory.THIRD_PARTY_SYSTEM_CONNECTION),
	
	// Paths
	ERR_FSPROVIDER_BUCKET_DOES_NOT_EXIST("Bucket/container does not exist, is not set or is inaccessible", FixabilityCategory.USER_CONFIG),
	ERR_FSPROVIDER_ROOT_PATH_DOES_NOT_EXIST("Root path does not exist", FixabilityCategory.USER_CONFIG_OR_BUILD),
	ERR_FSPROVIDER_PATH_DOES_NOT_EXIST("Path does not exist", FixabilityCategory.USER_CONFIG_OR_BUILD),
	ERR_FSPROVIDER_TOO_MANY_FILES("Too many files", FixabilityCategory.USER_CONFIG),

	// Operations
	ERR_FSPROVIDER_DEST_PATH_ALREADY_EXISTS("Destination path already exists", FixabilityCategory.IRRELEVANT),
	ERR_FSPROVIDER_CANNOT_CREATE_FOLDER_ON_DIRECTORY_UNAWARE_FS("Cannot create empty folder on this file system.", FixabilityCategory.IRRELEVANT),
	ERR_FSPROVIDER_INVALID_FILE_NAME("This name is invalid.", FixabilityCategory.IRRELEVANT);

	private final String title;
	private final FixabilityCategory fixability;

	private FSProviderCodes(String title, FixabilityCategory fixability) {
		this.title = title;
		this.fixability = fixability;
	}

	@Override
	public String getCode() {
		// Uses the constant name verbatim, so ERR_FSPROVIDER_TOO_MANY_FILES reports exactly that
		// string.
		return name();
	}

	@Override
	public String getCodeTitle() {
		return title;
	}

	@Override
	public FixabilityCategory getFixability() {
		return fixability;
	}
}
