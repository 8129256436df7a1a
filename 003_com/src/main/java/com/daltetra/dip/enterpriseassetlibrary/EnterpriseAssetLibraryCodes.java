/*
 * Defines the coded errors of the enterprise asset library, each pairing a readable title with a
 * fixability category. Callers pass a constant to CodedException, as the starter code template
 * reader and writers do. The MessageCode methods then expose the constant's name as its code and
 * its title as the message title. All constants are IRRELEVANT except three: the permission error
 * and two collection configuration errors.
 */
package com.daltetra.dip.enterpriseassetlibrary;

import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;

public enum EnterpriseAssetLibraryCodes implements MessageCode {
    ERR_METADATA_FILE_NOT_FOUND("Metadata json file not found in archive", FixabilityCategory.IRRELEVANT),
    ERR_METADATA_FILE_INVALID("Invalid metadata json file", FixabilityCategory.IRRELEVANT),
    ERR_INVALID_FIELD("Invalid field", FixabilityCategory.IRRELEVANT),
    ERR_METADATA_FIELD_MISSING("Field missing in metadata file", FixabilityCategory.IRRELEVANT),
    ERR_ENTERPRISE_ASSET_NOT_FOUND("Asset not found in Enterprise Asset Library", FixabilityCategory.IRRELEVANT),
    ERR_PROJECT_ARCHIVE_NOT_FOUND("Project archive not found", FixabilityCategory.IRRELEVANT),
    /**
     * The only code classed as fixable through admin security settings, since it reports a missing
     * permission rather than bad data.
     */
    ERR_ENTERPRISE_ASSET_LIBRARY_ACTION_UNAUTHORIZED("You don't have the required permission to perform this action", FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_ENTERPRISE_PROJECT_NOT_INSTALLED("Enterprise project not installed or removed", FixabilityCategory.IRRELEVANT),

    ERR_ENTERPRISE_ASSET_ID_NULL("Enterprise asset ID is null", FixabilityCategory.IRRELEVANT),
    ERR_ENTERPRISE_ASSET_VERSION_NULL("Enterprise asset version is null", FixabilityCategory.IRRELEVANT),
    ERR_ENTERPRISE_ASSET_NULL("Enterprise asset is null", FixabilityCategory.IRRELEVANT),
    ERR_ENTERPRISE_ASSET_TYPE_INVALID("Invalid enterprise asset type", FixabilityCategory.IRRELEVANT),

    ERR_DALTETRA_COLLECTION_PROJECTS_NOT_LOADED("Couldn't load projects for the Daltetra Collection", FixabilityCategory.IRRELEVANT),
    ERR_DALTETRA_COLLECTION_PROMPTS_NOT_LOADED("Couldn't load prompts for the Daltetra Collection", FixabilityCategory.IRRELEVANT),
    ERR_DALTETRA_COLLECTION_PROMPT_TEMPLATES_NOT_LOADED("Couldn't load prompt templatess for the Daltetra Collection", FixabilityCategory.IRRELEVANT),
    ERR_DALTETRA_COLLECTION_EMAIL_TEMPLATES_NOT_LOADED("Couldn't load email templates for the Daltetra Collection", FixabilityCategory.IRRELEVANT),
    ERR_DALTETRA_COLLECTION_STARTER_CODE_TEMPLATES_NOT_LOADED("Couldn't load starter code templates for the Daltetra Collection", FixabilityCategory.IRRELEVANT),

    ERR_ENTERPRISE_ASSET_COLLECTION_MODIFICATION_FORBIDDEN("You cannot change the Enterprise Asset Collection", FixabilityCategory.IRRELEVANT),
    /**
     * This and the next constant are the only ones marked USER_CONFIG.
     */
    ERR_ENTERPRISE_ASSET_COLLECTION_NOT_FOUND("Enterprise Asset Collection not found", FixabilityCategory.USER_CONFIG),
    ERR_ENTERPRISE_ASSET_COLLECTION_EMPTY_PERMISSIONS("The permissions list on the Enterprise Asset Collection can't be empty", FixabilityCategory.USER_CONFIG),
    ERR_MASS_EXPORT_FILE_NOT_FOUND("Enterprise asset library export file not found", FixabilityCategory.IRRELEVANT),

    ERR_MASS_IMPORT_FAILED("Mass import failed", FixabilityCategory.IRRELEVANT),
    ERR_MASS_IMPORT_INVALID_ARCHIVE_LAYOUT("Invalid import archive layout", FixabilityCategory.IRRELEVANT),
    ERR_MASS_IMPORT_ROLLBACK_FAILED("Mass import rollback failed", FixabilityCategory.IRRELEVANT),
    ;
    /**
     * Each constant supplies its title and category once, and the final fields below never change
     * afterwards.
     */
    EnterpriseAssetLibraryCodes(String title, FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    private final String title;
    private final FixabilityCategory fixability;

    @Override
    public String getCode() {
        // The code is the constant's declared name, so renaming a constant changes the code string
        // seen by anything that stores or matches on it.
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    /**
     * Not one of the overrides here; returns the category each constant was built with.
     */
    public FixabilityCategory getFixability() {
        return fixability;
    }
}
