/*
 * Declares a service contract for reading custom pages, either one by id or all at once, each call
 * scoped by an authentication context.
 */
package com.daltetra.gh.core.services.custom_pages;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.custom_pages.CustomPage;

import java.io.IOException;
import java.util.List;

public interface ICustomPagesService {
    /**
     * Callers must handle both I/O and security failures.
     */
    CustomPage getCustomPage(AuthCtx authCtx, String customPageId) throws IOException, DKUSecurityException;

    List<CustomPage> listCustomPages(AuthCtx authCtx) throws IOException, DKUSecurityException;
}
