/*
 * Error codes for project folder operations, each carrying a short title and a fixability category
 * through the MessageCode interface. The code is the constant's name, so renaming a constant
 * changes the reported code. Several constants share a title, so callers tell them apart by code.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;

public enum ProjectFolderCodes implements MessageCode {

	/**
	 * Only this pair is classed as user-fixable configuration; every other code is IRRELEVANT.
	 */
	ERR_PROJECT_FOLDER_NAME_EMPTY("Invalid project folder name", FixabilityCategory.USER_CONFIG),
	ERR_PROJECT_FOLDER_NAME_INVALID("Invalid project folder name", FixabilityCategory.USER_CONFIG),
	ERR_PROJECT_FOLDER_ROOT_DELETE("Cannot delete project folder", FixabilityCategory.IRRELEVANT),
	ERR_PROJECT_FOLDER_ROOT_MOVE("Cannot move project folder", FixabilityCategory.IRRELEVANT),
	ERR_PROJECT_FOLDER_ROOT_GET_SETTINGS("Cannot get project folder settings", FixabilityCategory.IRRELEVANT),
	ERR_PROJECT_FOLDER_ROOT_SET_SETTINGS("Cannot set project folder settings", FixabilityCategory.IRRELEVANT),
	
	ERR_PROJECT_FOLDER_DELETE_NON_EMPTY("Cannot delete project folder", FixabilityCategory.IRRELEVANT),
	ERR_PROJECT_FOLDER_MOVE_TO_CHILDREN("Cannot move project folder", FixabilityCategory.IRRELEVANT),
	ERR_PROJECT_FOLDER_MOVE_TO_SAME_PARENT("Cannot move project folder", FixabilityCategory.IRRELEVANT),
	
	;

	private final String title;
	private final FixabilityCategory fixability;
	
	ProjectFolderCodes(String title, FixabilityCategory fixability) {
		this.title = title;
		this.fixability = fixability;
	}
	
	@Override
	public String getCode() {
		return this.name();
	}


	@Override
	public String getCodeTitle() {
		return title;
	}


	public FixabilityCategory getFixability() {
		return fixability;
	}
	
	
}
