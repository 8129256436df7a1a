/*
 * Administers custom pages: create, save, delete, read, list, and read or save their display
 * order. Every public method first checks that the caller may manage Govern. All of them except
 * getCustomPage and listCustomPages also check the blueprint designer allowance, and creation uses
 * its creation-specific variant. Creation and save go through private helpers that enforce type
 * and identity rules, then end in storeCustomPage, which validates the page and passes it to the
 * data service.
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
import com.daltetra.gh.core.services.roles_and_permissions.ICheckPermissionsService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.ICustomPageValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.custom_pages.ICustomPageDAO;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.security.IPermissionsService;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AdminCustomPagesService implements IAdminCustomPagesService {

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private ICustomPageDAO customPageDAO;

    @Autowired
    private ICustomPagesDataService customPagesDataService;

    @Autowired
    private ICheckPermissionsService checkPermissionsService;

    @Autowired
    private ICustomPageValidationService customPageValidationService;

    @Autowired
    private ICustomPagesService customPagesService;


    /**
     * The caller must leave customPage.id unset; the stored id is derived from newIdentifier.
     */
    @Override
    @GHWriteTransaction
    public CustomPage createCustomPage(AuthCtx authCtx, CustomPage customPage, String newIdentifier) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkMayManageGovern(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowedInCreation("create custom page");
        return performCustomPageCreation(customPage, newIdentifier);
    }

    @Override
    @GHWriteTransaction
    public CustomPage saveCustomPage(AuthCtx authCtx, CustomPage customPage) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkMayManageGovern(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();
        return performCustomPageSave(customPage);
    }

    /**
     * Returns ids in the order of the list that customPagesService returns for this caller. That
     * is a different source from listCustomPages below, which reads the data service directly.
     */
    @Override
    @GHReadonlyTransaction
    public List<String> getOrder(AuthCtx authCtx) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkMayManageGovern(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();
        return customPagesService.listCustomPages(authCtx).stream()
                .map(customPage -> customPage.id).collect(Collectors.toList());
    }

    /**
     * Returns the customPageIds held by the object the data service returns after saving, not the
     * list that was passed in.
     */
    @Override
    @GHWriteTransaction
    public List<String> saveOrder(AuthCtx authCtx, List<String> customPageOrder) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkMayManageGovern(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();
        return customPagesDataService.saveOrder(customPageOrder).customPageIds;
    }

    @Override
    @GHWriteTransaction
    public void deleteCustomPage(AuthCtx authCtx, String customPageId) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        permissionsService.checkMayManageGovern(authCtx);
        checkPermissionsService.checkGovernBlueprintDesignerAllowed();
        performCustomPageDeletion(customPageId);
    }

    @Override
    @GHReadonlyTransaction
    public CustomPage getCustomPage(AuthCtx authCtx, String customPageId) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);
        return customPagesDataService.getCustomPage(customPageId);
    }

    @Override
    @GHReadonlyTransaction
    public List<CustomPage> listCustomPages(AuthCtx authCtx) throws IOException, UnauthorizedException {
        permissionsService.checkMayManageGovern(authCtx);
        return customPagesDataService.listCustomPages();
    }

    /**
     * Rejects standard pages and preset ids before building the id, then checks for a clash. The
     * generated id is written onto the passed object before the existence check, so it stays set
     * even when the duplicate check throws.
     */
    private CustomPage performCustomPageCreation(CustomPage customPage, String newIdentifier) throws IOException {
        if (customPage instanceof StandardCustomPage) {
            throw new ValidationException("Cannot create a standard custom page");
        }
        if (customPage.id != null) {
            throw new ValidationException("customPage.id cannot be set in creation");
        }
        customPage.id = IdentifiersUtils.buildCustomPageIdForCustom(newIdentifier);
        if (customPageDAO.exists(customPage.id)) {
            throw new ValidationException("CustomPage ID already exists: " + customPage.id);
        }
        return storeCustomPage(customPage, true);
    }

    /**
     * Save requires an existing page with the same id. The stored copy is read only to check the
     * allowed type change against what is currently persisted.
     */
    private CustomPage performCustomPageSave(CustomPage customPage) throws IOException {
        if (!customPageDAO.exists(customPage.id)) {
            throw new NotFoundException("Cannot find customPage: " + customPage.id);
        }
        CustomPage existingCustomPage = customPageDAO.getMandatory(customPage.id);
        validateCustomPageTypeUpdate(existingCustomPage, customPage);
        return storeCustomPage(customPage, false);
    }

    private void performCustomPageDeletion(String customPageId) throws IOException {
        // Only ids whose source is CUSTOM may be deleted. When the environment variable DSS_DEV
        // equals "1", this restriction is lifted for any source.
        if (IdentifiersUtils.getSourceFromCustomPageId(customPageId) != IdentifiersUtils.ItemSource.CUSTOM
                && !"1".equals(System.getenv("DSS_DEV"))) {
            throw new ValidationException("Cannot delete a non-custom customPage");
        }
        customPagesDataService.deleteCustomPage(customPageId);
    }

    /**
     * Shared by creation and save, so kanban-view pages are refused in both cases before
     * validation runs. The flag tells the data service whether this is a creation.
     */
    private CustomPage storeCustomPage(CustomPage customPage, boolean creation) throws IOException {
        if (customPage instanceof ArtifactKanbanViewCustomPage) {
            throw new ValidationException("The custom page can not be a kanban view yet.");
        }
        customPageValidationService.validateCustomPage(customPage);
        return customPagesDataService.storeCustomPage(customPage, creation);
    }

    /**
     * For a stored standard page, the page itself decides through allowModification whether the
     * update is accepted. A stored non-standard page may change to any type except standard.
     */
    private void validateCustomPageTypeUpdate(CustomPage existingCustomPage, CustomPage updatedCustomPage) {
        if (existingCustomPage instanceof StandardCustomPage) {
            if (!((StandardCustomPage) existingCustomPage).allowModification(updatedCustomPage)) {
                throw new ValidationException("Only the visibility can be changed on a standard page");
            }
        } else {
            if (updatedCustomPage instanceof StandardCustomPage) {
                throw new ValidationException("Cannot change type of a custom page to a standard page");
            }
        }
    }
}
