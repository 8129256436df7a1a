/*
 * Provides architect-level create, save, reorder, delete, read, export and import operations on
 * custom pages, and every public method runs under a write or read-only transaction annotation.
 * Most public methods first check the caller through permissionsService, and the writes and
 * getOrder also go through checkPermissionsService; importCustomPage_NoCheck does neither.
 * Creation and save both end in storeCustomPage, which validates the page and persists it through
 * customPagesDataService, while existence and current-state reads go straight to customPageDAO.
 * Whether a page may be created, edited or deleted depends on the source derived from its id, on
 * whether the call is an import, and on the DSS_DEV environment variable.
 */
package com.daltetra.gh.core.services.custom_pages;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.custom_pages.ArtifactKanbanViewCustomPage;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.models.custom_pages.StandardCustomPage;
import com.daltetra.gh.core.models.import_export.CustomPageVisibilityImportBehavior;
import com.daltetra.gh.core.models.import_export.ImportSource;
import com.daltetra.gh.core.models.import_export.MultiExportContainer;
import com.daltetra.gh.core.models.import_export.TemplateUtils;
import com.daltetra.gh.core.services.roles.IGovernPermissionsService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.ICustomPageValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.custom_pages.ICustomPageDAO;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminCustomPagesService implements IAdminCustomPagesService {

    /**
     * Supplies the architect check that opens most public methods.
     */
    @Autowired
    private IPermissionsService permissionsService;
    /**
     * Used only for exists and getMandatory lookups; stores and deletes go through
     * customPagesDataService.
     */
    @Autowired
    private ICustomPageDAO customPageDAO;
    @Autowired
    private ICustomPagesDataService customPagesDataService;
    /**
     * Supplies the blueprint-designer checks; the InCreation variant also takes a label naming the
     * attempted action.
     */
    @Autowired
    private IGovernPermissionsService checkPermissionsService;
    /**
     * Called from storeCustomPage, so it runs before every create and every save.
     */
    @Autowired
    private ICustomPageValidationService customPageValidationService;
    /**
     * Used only by getOrder, which passes the caller's authCtx through to it.
     */
    @Autowired
    private ICustomPagesService customPagesService;

    /**
     * Uses the creation-specific designer check; the page must arrive without an id, because one
     * is built from newIdentifier.
     */
    @Override
    @GHWriteTransaction
    public CustomPage createCustomPage(AuthCtx authCtx, CustomPage customPage, String newIdentifier) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        this.permissionsService.checkIsGovernArchitect(authCtx);
        this.checkPermissionsService.checkGovernBlueprintDesignerAllowedInCreation("create custom page");
        return performCustomPageCreationWithNewId(customPage, newIdentifier);
    }

    /**
     * Saves as a non-import. Standard pages can therefore only change visibility here, and
     * PLUGIN-source pages can too unless DSS_DEV is "1".
     */
    @Override
    @GHWriteTransaction
    public CustomPage saveCustomPage(AuthCtx authCtx, CustomPage customPage) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        this.permissionsService.checkIsGovernArchitect(authCtx);
        this.checkPermissionsService.checkGovernBlueprintDesignerAllowed();
        return performCustomPageSave(customPage, false);
    }

    /**
     * The resulting order is whatever order customPagesService lists the caller's pages in; only
     * the ids are kept.
     */
    @Override
    @GHReadonlyTransaction
    public List<String> getOrder(AuthCtx authCtx) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        this.permissionsService.checkIsGovernArchitect(authCtx);
        this.checkPermissionsService.checkGovernBlueprintDesignerAllowed();
        return this.customPagesService.listCustomPages(authCtx).stream()
                .map(customPage -> customPage.id)
                .collect(Collectors.toList());
    }

    @Override
    @GHWriteTransaction
    public List<String> saveOrder(AuthCtx authCtx, List<String> customPageOrder) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        this.permissionsService.checkIsGovernArchitect(authCtx);
        this.checkPermissionsService.checkGovernBlueprintDesignerAllowed();
        // Returns the id list from the object that customPagesDataService.saveOrder gives back,
        // not the argument list.
        return this.customPagesDataService.saveOrder(customPageOrder).customPageIds;
    }

    @Override
    @GHWriteTransaction
    public void deleteCustomPage(AuthCtx authCtx, String customPageId) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        this.permissionsService.checkIsGovernArchitect(authCtx);
        this.checkPermissionsService.checkGovernBlueprintDesignerAllowed();
        performCustomPageDeletion(customPageId);
    }

    /**
     * Only the architect check applies here; the designer check is not run on reads.
     */
    @Override
    @GHReadonlyTransaction
    public CustomPage getCustomPage(AuthCtx authCtx, String customPageId) throws IOException, UnauthorizedException {
        this.permissionsService.checkIsGovernArchitect(authCtx);
        return this.customPagesDataService.getCustomPage(customPageId);
    }

    /**
     * Each id goes through getCustomPage, so the architect check runs once per page, and the ids
     * inside each page are templatized before it is added. An empty id list yields an empty
     * container.
     */
    @Override
    @GHReadonlyTransaction
    public MultiExportContainer exportCustomPages(AuthCtx authCtx, List<String> customPageIds) throws IOException, UnauthorizedException {
        MultiExportContainer multiExportContainer = MultiExportContainer.buildEmpty();
        for (String customPageId : customPageIds) {
            CustomPage page = this.getCustomPage(authCtx, customPageId);
            CustomPage templatizedCustomPage = TemplateUtils.templatizeIds(page, CustomPage.class);
            multiExportContainer.entities.customPages.add(templatizedCustomPage);
        }
        return multiExportContainer;
    }

    @Override
    @GHReadonlyTransaction
    public List<CustomPage> listCustomPages(AuthCtx authCtx) throws IOException, UnauthorizedException {
        this.permissionsService.checkIsGovernArchitect(authCtx);
        return this.customPagesDataService.listCustomPages();
    }

    /**
     * Runs the architect check and the creation-specific designer check, then follows the same
     * logic as the unchecked variant.
     */
    @Override
    @GHWriteTransaction
    public CustomPage importCustomPage(AuthCtx authCtx, CustomPage resolvedCustomPage, CustomPageVisibilityImportBehavior importBehavior, ImportSource importSource, @Nullable String pluginId, boolean upsert) throws UnauthorizedException, LimitsStatusComputer.LicenseLimitException, IOException {
        this.permissionsService.checkIsGovernArchitect(authCtx);
        this.checkPermissionsService.checkGovernBlueprintDesignerAllowedInCreation("import custom page");
        return importCustomPage_NoCheck(resolvedCustomPage, importBehavior, importSource, pluginId, upsert);
    }

    /**
     * Performs no permission check of its own.
     */
    @Override
    @GHWriteTransaction
    public CustomPage importCustomPage_NoCheck(CustomPage resolvedCustomPage, CustomPageVisibilityImportBehavior importBehavior, ImportSource importSource, @Nullable String pluginId, boolean upsert) throws IOException {
        // Here the id must come with the page, whereas createCustomPage requires it to be absent.
        ValidatorUtils.validateThat(resolvedCustomPage.id != null, "id is required");

        // API imports need a custom id; PLUGIN imports need a non-blank pluginId and an id
        // matching that plugin. Any other source skips these id checks, which leaves the decision
        // to the creation and edit rules.
        switch (importSource) {
            case API:
                ValidatorUtils.validateThat(IdentifiersUtils.isValidCustomCustomPageId(resolvedCustomPage.id), "Cannot import a non-custom custom page");
                break;
            case PLUGIN:
                ValidatorUtils.validateThat(StringUtils.isNotBlank(pluginId), "PluginId is required");
                ValidatorUtils.validateThat(IdentifiersUtils.isValidPluginCustomPageId(resolvedCustomPage.id, pluginId), "Cannot import a non-plugin custom page");
                break;
            default:
                break;
        }
        // Any other importBehavior value leaves the page's visible flag as it was imported.
        if (importBehavior == CustomPageVisibilityImportBehavior.HIDDEN)
            resolvedCustomPage.visible = false;
        else if (importBehavior == CustomPageVisibilityImportBehavior.VISIBLE)
            resolvedCustomPage.visible = true;
        // Example: with upsert=true and an existing id, the save path runs with isImport=true.
        // With upsert=false and an existing id, the page goes to creation instead, which rejects
        // it as already existing if its source is CUSTOM or PLUGIN.
        if (upsert && this.customPageDAO.exists(resolvedCustomPage.id))
            return this.performCustomPageSave(resolvedCustomPage, true);
        return this.performCustomPageCreation(resolvedCustomPage, true);
    }

    /**
     * Example: a page with a null id and newIdentifier x gets the id
     * buildCustomPageIdForCustom(x). It is then created as a non-import, so that id must resolve
     * to the CUSTOM source or creation fails.
     */
    private CustomPage performCustomPageCreationWithNewId(CustomPage customPage, String newIdentifier) throws IOException {
        if (customPage.id != null) throw new ValidationException("customPage.id `" + customPage.id  + "` cannot be set in creation");
        customPage.id = IdentifiersUtils.buildCustomPageIdForCustom(newIdentifier);
        return performCustomPageCreation(customPage, false);
    }

    private CustomPage performCustomPageCreation(CustomPage customPage, boolean isImport) throws IOException {
        IdentifiersUtils.ItemSource source = IdentifiersUtils.getSourceFromCustomPageId(customPage.id);

        // Creation is allowed for CUSTOM ids, and for PLUGIN ids only during an import; every
        // other case reaches the final ValidationException. A StandardCustomPage is refused before
        // the existence check is made.
        if ((source == IdentifiersUtils.ItemSource.PLUGIN && isImport) ||
                source == IdentifiersUtils.ItemSource.CUSTOM) {
            if (customPage instanceof StandardCustomPage) {
                throw new ValidationException("Cannot create a standard custom page");
            }
            if (this.customPageDAO.exists(customPage.id)) {
                throw new ValidationException("CustomPage ID already exists: " + customPage.id);
            }
            return storeCustomPage(customPage, true);
        }
        throw new ValidationException("Cannot create a non-custom page: " + customPage.id);
    }

    /**
     * Saves only pages that already exist. The stored copy is loaded so that
     * validateCustomPageTypeUpdate can compare it with the update before storing with
     * creation=false.
     */
    private CustomPage performCustomPageSave(CustomPage customPage, boolean isImport) throws IOException {
        if (!this.customPageDAO.exists(customPage.id)) {
            throw new NotFoundException("Cannot find customPage: " + customPage.id);
        }

        CustomPage existingCustomPage = this.customPageDAO.getMandatory(customPage.id);
        validateCustomPageTypeUpdate(existingCustomPage, customPage, isImport);

        return this.storeCustomPage(customPage, false);
    }

    /**
     * The editable sources are CUSTOM, PLUGIN during an import, and any source when DSS_DEV is
     * "1"; this method returns true for everything else. A blank id throws instead of returning a
     * value.
     */
    private boolean customPageIsNotEditable(String customPageId, boolean isImport) {
        if (StringUtils.isBlank(customPageId)) {
            throw new ValidationException("customPage.id is required");
        }
        IdentifiersUtils.ItemSource sourceFromCustomPageId = IdentifiersUtils.getSourceFromCustomPageId(customPageId);
        boolean allowed = sourceFromCustomPageId == IdentifiersUtils.ItemSource.CUSTOM ||
                (sourceFromCustomPageId == IdentifiersUtils.ItemSource.PLUGIN && isImport) ||
                "1".equals(System.getenv("DSS_DEV"));
        return !allowed;
    }

    /**
     * Deletion has no import allowance: only CUSTOM ids pass, unless DSS_DEV is "1".
     */
    private void performCustomPageDeletion(String customPageId) throws IOException {
        if (IdentifiersUtils.getSourceFromCustomPageId(customPageId) != IdentifiersUtils.ItemSource.CUSTOM &&
                !"1".equals(System.getenv("DSS_DEV"))) {
            throw new ValidationException("Cannot delete a non-custom customPage with id: " + customPageId);
        }

        this.customPagesDataService.deleteCustomPage(customPageId);
    }

    private CustomPage storeCustomPage(CustomPage customPage, boolean creation) throws IOException {
        // Kanban-view pages are rejected before validation, so they never reach
        // customPageValidationService or the data service.
        if (customPage instanceof ArtifactKanbanViewCustomPage)
            throw new ValidationException("The custom page with " + customPage.id + " can not be a kanban view yet.");
        customPageValidationService.validateCustomPage(customPage);
        return this.customPagesDataService.storeCustomPage(customPage, creation);
    }

    /**
     * Three rules run in order: a standard page may only change visibility, a non-standard page
     * cannot become standard, and a page from a non-editable source may only change visibility.
     * Example: saving a PLUGIN page outside an import, with DSS_DEV unset and any change besides
     * visibility, fails the third rule.
     */
    private void validateCustomPageTypeUpdate(CustomPage existingCustomPage, CustomPage updatedCustomPage, boolean isImport) {
        if (existingCustomPage instanceof StandardCustomPage) {
            if (!existingCustomPage.equalsExceptVisible(updatedCustomPage)) {
                throw new ValidationException("Only the visibility can be changed on a standard page with id " + updatedCustomPage.id);
            }
        }
        if (!(existingCustomPage instanceof StandardCustomPage) && updatedCustomPage instanceof StandardCustomPage) {
            throw new ValidationException("Cannot change type of a custom page with id " + updatedCustomPage.id + " to a standard page");
        }
        if (customPageIsNotEditable(existingCustomPage.id, isImport)) {
            ValidatorUtils.validateThat(
                    existingCustomPage.equalsExceptVisible(updatedCustomPage),
                    "Cannot edit a non-custom custom page with id: %s", existingCustomPage.id);
        }
    }
}
