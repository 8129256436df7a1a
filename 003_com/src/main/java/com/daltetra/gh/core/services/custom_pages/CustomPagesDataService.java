/*
 * Persists custom pages through the DAO and keeps a stored order configuration item, keyed
 * "custom-page-order", in step with them. Creation and deletion each call lockConfigurationItem on
 * that key, change the page, then read the order with getOrder, add or remove the id and write it
 * back through saveOrder. saveOrder validates the order against the DAO's current page list before
 * upserting it, so an order that passes names each stored page exactly once. upsertCustomPage
 * picks creation or update by asking the DAO whether the id exists.
 */
package com.daltetra.gh.core.services.custom_pages;

import com.daltetra.gh.core.models.configuration.CustomPageOrderGovernConfiguration;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.services.configuration.IGovernConfigurationDataService;
import com.daltetra.gh.core.services.user_config.IUserConfigurationDataService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.custom_pages.ICustomPageDAO;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CustomPagesDataService implements ICustomPagesDataService {

    @Autowired
    private ICustomPageDAO customPageDao;
    @Autowired
    private IUserConfigurationDataService userConfigurationDataService;
    @Autowired
    private IGovernConfigurationDataService governConfigurationDataService;

    @Override
    @GHReadonlyTransaction
    public CustomPage getCustomPage(String customPageId) throws IOException {
        return customPageDao.getMandatory(customPageId);
    }

    @Override
    @GHReadonlyTransaction
    public @Nullable CustomPage getCustomPageOrNull(String customPageId) throws IOException {
        return customPageDao.getOrNull(customPageId);
    }

    @Override
    @GHReadonlyTransaction
    public List<CustomPage> listCustomPages() throws IOException {
        return customPageDao.list();
    }

    @Override
    @GHWriteTransaction
    public CustomPage storeCustomPage(CustomPage customPage, boolean creation) throws IOException {
        // Only creation changes the order; an update saves the page and leaves the stored order as
        // it was.
        if (creation) {
            governConfigurationDataService.lockConfigurationItem("custom-page-order");
            // The page must be created before saveOrder runs: validation compares the order with
            // customPageDao.list(), and the new id would otherwise be reported as a page not
            // found.
            customPageDao.create(customPage);

            CustomPageOrderGovernConfiguration customPageOrderGovernConfiguration = getOrder();
            customPageOrderGovernConfiguration.customPageIds.add(customPage.id);
            saveOrder(customPageOrderGovernConfiguration.customPageIds);
        } else {
            customPageDao.save(customPage);
        }
        // Reads the page back from the DAO by id rather than returning the argument, so the caller
        // gets what storage now holds.
        return customPageDao.getMandatory(customPage.id);
    }

    @GHWriteTransaction
    @Override
    public void deleteCustomPage(String customPageId) throws IOException {
        governConfigurationDataService.lockConfigurationItem("custom-page-order");
        // Deleting before saving the order matters for the same reason as in creation: if the page
        // were still listed, validation would report it as missing from the order. The id is then
        // also removed from user configuration.
        customPageDao.delete(customPageId);

        CustomPageOrderGovernConfiguration customPageOrderGovernConfiguration = getOrder();
        customPageOrderGovernConfiguration.customPageIds.remove(customPageId);
        saveOrder(customPageOrderGovernConfiguration.customPageIds);
        userConfigurationDataService.removeCustomPageId(customPageId);
    }

    @GHWriteTransaction
    @Override
    public void upsertCustomPage(CustomPage customPage) throws IOException {
        // For example, an id the DAO does not know yet is created and appended to the end of the
        // order, while a known id is saved in place.
        storeCustomPage(customPage, !customPageDao.exists(customPage.id));
    }

    @GHWriteTransaction
    @Override
    public CustomPageOrderGovernConfiguration saveOrder(List<String> customPageOrder) throws IOException {
        governConfigurationDataService.lockConfigurationItem("custom-page-order");

        CustomPageOrderGovernConfiguration customPageOrderGovernConfiguration = CustomPageOrderGovernConfiguration.build(customPageOrder);
        validateCustomPageOrder(customPageOrderGovernConfiguration);
        return (CustomPageOrderGovernConfiguration) governConfigurationDataService
                .upsertConfigurationItem(customPageOrderGovernConfiguration);
    }

    @GHReadonlyTransaction
    @Override
    public CustomPageOrderGovernConfiguration getOrder() throws IOException {
        return (CustomPageOrderGovernConfiguration) governConfigurationDataService
                .getConfigurationItem("custom-page-order");
    }

    /**
     * Throws ValidationException unless the order and the stored pages have the same id set and no
     * id repeats. With stored pages {a, b, c}: [a, b] fails as missing c, [a, b, c, d] fails as d
     * not found, and [a, b, b, c] passes the set check but fails on duplicates. No pages with an
     * empty order passes.
     */
    private void validateCustomPageOrder(CustomPageOrderGovernConfiguration customPageOrderGovernConfiguration) throws IOException {
        Set<String> existingPages = customPageDao.list().stream().map(customPage -> customPage.id).collect(Collectors.toSet());
        Set<String> customPagesFromOrder = new HashSet<>(customPageOrderGovernConfiguration.customPageIds);

        if (!existingPages.equals(customPagesFromOrder)) {

            // Missing pages are checked before unknown ones, so when both occur only the missing
            // set appears in the message.
            Set<String> missingFromOrder = new HashSet<>(existingPages);
            missingFromOrder.removeAll(customPagesFromOrder);
            if(!missingFromOrder.isEmpty()) {
                throw new ValidationException("Custom page order invalid: missing some custom pages: " + missingFromOrder);
            }

            Set<String> nonExistingPages = new HashSet<>(customPagesFromOrder);
            nonExistingPages.removeAll(existingPages);
            if(!nonExistingPages.isEmpty()) {
                throw new ValidationException("Custom page order invalid: custom pages not found: " + nonExistingPages);
            }

        }

        Set<String> singleIds = new HashSet<>();
        // Set.add returns false on a repeat, so every extra occurrence is collected: [b, b, b]
        // yields [b, b].
        List<String> duplicates = customPageOrderGovernConfiguration.customPageIds.stream().filter(id -> !singleIds.add(id)).collect(Collectors.toList());
        if (!duplicates.isEmpty()) {
            throw new ValidationException("Custom page order invalid: custom pages at multiple positions: " + duplicates);
        }
    }

}
