/*
 * Storage-level contract for custom pages and their stored order, taking no AuthCtx;
 * CustomPagesDataService implements it and CustomPagesService reads through it. storeCustomPage's
 * creation flag selects create versus save, and upsertCustomPage derives that flag from whether
 * the id already exists.
 */
package com.daltetra.gh.core.services.custom_pages;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.gh.core.models.configuration.CustomPageOrderGovernConfiguration;
import com.daltetra.gh.core.models.custom_pages.CustomPage;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;

public interface ICustomPagesDataService {

    CustomPage getCustomPage(String customPageId) throws IOException;

    @Nullable CustomPage getCustomPageOrNull(String customPageId) throws IOException;

    List<CustomPage> listCustomPages() throws IOException;

    CustomPage storeCustomPage(CustomPage customPage, boolean creation) throws IOException;

    void deleteCustomPage(String customPageId) throws IOException;

    void upsertCustomPage(CustomPage customPage) throws IOException;

    /**
     * Returns the saved configuration item rather than the list of ids passed in.
     */
    CustomPageOrderGovernConfiguration saveOrder(List<String> customPageOrder) throws IOException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException;

    CustomPageOrderGovernConfiguration getOrder() throws IOException;

}
