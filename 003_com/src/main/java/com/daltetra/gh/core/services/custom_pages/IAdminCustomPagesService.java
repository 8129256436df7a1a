/*
 * Declares the administrative operations on custom pages: create, save, delete, read, list,
 * export, ordering and import, each taking the caller's AuthCtx except importCustomPage_NoCheck.
 * Methods that change pages or the order, and getOrder, also declare
 * LimitsStatusComputer.LicenseLimitException; getCustomPage, exportCustomPages and listCustomPages
 * declare only IOException and UnauthorizedException.
 */
package com.daltetra.gh.core.services.custom_pages;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.models.import_export.CustomPageVisibilityImportBehavior;
import com.daltetra.gh.core.models.import_export.ImportSource;
import com.daltetra.gh.core.models.import_export.MultiExportContainer;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;

public interface IAdminCustomPagesService {

    CustomPage createCustomPage(AuthCtx authCtx, CustomPage customPage, String visibilityGroupsJsonValue)
            throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

    CustomPage saveCustomPage(AuthCtx authCtx, CustomPage customPage) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

    void deleteCustomPage(AuthCtx authCtx, String customPageId) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

    CustomPage getCustomPage(AuthCtx authCtx, String customPageId) throws IOException, UnauthorizedException;

    MultiExportContainer exportCustomPages(AuthCtx authCtx, List<String> customPageIds) throws IOException, UnauthorizedException;

    List<CustomPage> listCustomPages(AuthCtx authCtx) throws IOException, UnauthorizedException;

    /**
     * Returns the order as a plain list of page ids, whereas ICustomPagesDataService.getOrder
     * returns the whole configuration item.
     */
    List<String> getOrder(AuthCtx authCtx) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException;

    /**
     * Takes and returns the ids as a list as well, not the configuration item.
     */
    List<String> saveOrder(AuthCtx authCtx, List<String> customPageOrder) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

    CustomPage importCustomPage(AuthCtx authCtx, CustomPage customPage,
                                CustomPageVisibilityImportBehavior visibilityImportBehavior,
                                ImportSource importSource, String visibilityValue,
                                boolean overwrite)
            throws UnauthorizedException, LimitsStatusComputer.LicenseLimitException, IOException;

    /**
     * Same inputs as importCustomPage minus the AuthCtx, with visibilityValue allowed to be null
     * and only IOException declared.
     */
    CustomPage importCustomPage_NoCheck(CustomPage customPage, CustomPageVisibilityImportBehavior visibilityImportBehavior,
                                        ImportSource importSource, @Nullable String visibilityValue, boolean overwrite)
            throws IOException;

}
