/*
 * Serves custom pages for display, calling checkReadGovernAllowed before each read. Listing
 * arranges pages by the stored "custom-page-order" item when one exists, then, without the
 * blueprint designer license, rewrites the list so system pages follow a fixed default order, and
 * finally hides invisible pages from users who are not govern architects. Reordering, downgrading
 * and filtering run in that sequence, so the visibility set during the downgrade is what the final
 * filter sees.
 */
package com.daltetra.gh.core.services.custom_pages;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.configuration.CustomPageOrderGovernConfiguration;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.services.configuration.IGovernConfigurationDataService;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CustomPagesService implements ICustomPagesService {

    private static final String AGENT_REGISTRY = "cp.system.agent-registry";
    /**
     * Positions for system pages under the standard license; a system id not listed here gets
     * index -1 from indexOf and sorts ahead of the listed ones.
     */
    private static final List<String> DEFAULT_STANDARD_ORDER = Arrays.asList(
        "cp.system.home",
        "cp.system.governable-items",
        "cp.system.model-registry",
        "cp.system.agent-registry",
        "cp.system.bundle-registry",
        "cp.system.business-initiatives",
        "cp.system.governed-projects"
    );

    /**
     * System ids dropped from the list altogether when the blueprint designer license is absent.
     */
    private static final Set<String> STANDARD_PAGE_HIDDEN_WITH_STANDARD_LICENSE = Set.of(
        AGENT_REGISTRY
    );

    @Autowired
    private ICustomPagesDataService customPagesDataService;
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    @Autowired
    private IGovernConfigurationDataService governConfigurationDataService;
    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Returns the page straight from the data service: no ordering, license downgrade or
     * visibility filter applies here, unlike listCustomPages.
     */
    @Override
    @GHReadonlyTransaction
    public CustomPage getCustomPage(AuthCtx authCtx, String customPageId) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        return customPagesDataService.getCustomPage(customPageId);
    }

    @Override
    @GHReadonlyTransaction
    public List<CustomPage> listCustomPages(AuthCtx authCtx) throws IOException, DKUSecurityException {
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        List<CustomPage> customPages = customPagesDataService.listCustomPages();

        CustomPageOrderGovernConfiguration configuration = (CustomPageOrderGovernConfiguration) governConfigurationDataService.getConfigurationItemOrNull("custom-page-order");
        if(configuration != null) {
            Map<String, CustomPage> mappedPages = customPages.stream().collect(Collectors.toMap(customPage -> customPage.id, customPage -> customPage));
            // distinct keeps the first position of a repeated id; stored pages the order does not
            // mention are appended afterwards in HashSet iteration order, which is unspecified.
            // Example: pages {a, b, c} with order [c, a, c] give [c, a, b].
            List<CustomPage> orderedCustomPages = configuration.customPageIds.stream()
                    .distinct()
                    .map(mappedPages::get)
                    .collect(Collectors.toList());

            Set<String> missingPagesFromConfiguration = customPages.stream().map(customPage -> customPage.id).collect(Collectors.toSet());
            missingPagesFromConfiguration.removeAll(new HashSet<>(configuration.customPageIds));
            orderedCustomPages.addAll(missingPagesFromConfiguration.stream().map(mappedPages::get).collect(Collectors.toList()));

            customPages = orderedCustomPages;
        }

        if (!licenseEnforcementService.isGovernBlueprintDesignerAllowed()) {
            customPages = downgradeCustomPagesToStandardLicense(customPages);
        }

        // Since the downgrade marked every kept system page visible, non-architects still see all
        // of them.
        if(!permissionsService.isGovernArchitect(authCtx)) {
            customPages = customPages.stream().filter(customPage -> customPage.visible).collect(Collectors.toList());
        }

        return customPages;
    }

    /**
     * Splits the list by IdentifiersUtils.getSourceFromCustomPageId into system pages and the
     * rest. System pages, minus the hidden set, are forced visible and sorted by
     * DEFAULT_STANDARD_ORDER, so the stored order no longer applies to them; the other pages
     * follow, keeping their incoming relative order.
     */
    private List<CustomPage> downgradeCustomPagesToStandardLicense(List<CustomPage> customPages) {
        List<CustomPage> downgraded = new ArrayList<>();
        downgraded.addAll(customPages.stream()
                .filter(cp -> IdentifiersUtils.getSourceFromCustomPageId(cp.id) == IdentifiersUtils.ItemSource.SYSTEM)
                .filter(cp -> !STANDARD_PAGE_HIDDEN_WITH_STANDARD_LICENSE.contains(cp.id))
                .peek(cp -> cp.visible = true)
                .sorted(Comparator.comparingInt(cp -> DEFAULT_STANDARD_ORDER.indexOf(cp.id)))
                .collect(Collectors.toList())
        );
        downgraded.addAll(customPages.stream()
                .filter(cp -> IdentifiersUtils.getSourceFromCustomPageId(cp.id) != IdentifiersUtils.ItemSource.SYSTEM)
                .collect(Collectors.toList())
        );
        return downgraded;
    }
}
