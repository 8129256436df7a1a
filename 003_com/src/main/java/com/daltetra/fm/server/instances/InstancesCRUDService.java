/*
 * Reads a tenant's logical instances through DatabaseAccessService's thread EntityManager and
 * turns them into published DTOs or a license string. list and getInternal both filter on the
 * tenant id, and getLicense goes through getInternal, so an absent instance and one of another
 * tenant both end as IllegalArgumentException.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.published.PublicLogicalInstance;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The logical instances of a tenant, read from the database. Lookups filter on the tenant as well
 * as the id, so another tenant's instance is reported as not existing.
 */
@Service
public class InstancesCRUDService {

    @Autowired
    private DatabaseAccessService dbService;

    /**
     * The license an instance gets: the tenant's license, with the instance's sublicense attached
     * when it uses one. Blank when the tenant has no license.
     */
    public static class InstanceLicense {
        public String license;
        public boolean usesSublicense;
        public String sublicenseId;
        public String sublicenseLabel;
    }

    public List<PublicLogicalInstance> list(String tenantId) {
        // ?1 binds tenantId; each entity is mapped to a PublicLogicalInstance so callers get no
        // JPA entities, and a tenant without instances gives an empty list.
        return dbService.listResults(LogicalInstance.class, "SELECT li from logicalinstance li where li.tenant.id=?1", tenantId)
                .stream().map(InstancesCRUDService::convertToDTO).collect(Collectors.toList());
    }

    public LogicalInstance getInternal(String tenantId, String instanceId) {
        // getSingleResult gives null when nothing matches and throws NonUniqueResultException when
        // more than one row has this tenant and id.
        LogicalInstance li = dbService.getSingleResult(LogicalInstance.class, "SELECT li from logicalinstance li where li.tenant.id=?1 AND li.id=?2", tenantId, instanceId);
        if (li == null) {
            throw new IllegalArgumentException("Instance does not exist");
        }
        return li;
    }

    public InstanceLicense getLicense(String tenantId, String instanceId) {
        LogicalInstance li = getInternal(tenantId, instanceId);
        InstanceLicense ret = new InstanceLicense();
        ret.license = li.getTenant().getLicense();
        // Both conditions are needed: in any other mode, or with no linked sublicense,
        // usesSublicense stays false and the tenant license is returned as stored.
        if (li.getLicenseSelectionMode() == LogicalInstance.InstanceLicenseSelectionMode.SUBLICENSE && li.getSublicense() != null) {
            ret.usesSublicense = true;
            ret.sublicenseId = li.getSublicense().getId();
            ret.sublicenseLabel = li.getSublicense().getLabel();
            // Merging needs a non-blank tenant license and sublicense content; otherwise
            // usesSublicense, id and label are set but the license stays unmerged. Example: tenant
            // {"a":1} with sublicense {"b":2} gives {"a":1,"sublicense":{"b":2}}.
            if (StringUtils.isNotBlank(ret.license) && li.getSublicense().getSublicense() != null) {
                JsonObject license = JSON.parse(ret.license, JsonObject.class);
                license.add("sublicense", JSON.parse(li.getSublicense().getSublicense(), JsonObject.class));
                ret.license = JSON.json(license);
            }
        }
        return ret;
    }

    private static PublicLogicalInstance convertToDTO(LogicalInstance li) {
        PublicLogicalInstance dto = new PublicLogicalInstance();
        dto.id = li.getId();
        dto.label = li.getLabel();
        dto.description = li.getDescription();
        dto.dssNodeType = li.getDssNodeType();
        dto.licenseSelectionMode = li.getLicenseSelectionMode();
        // An instance without a sublicense gets a null sublicenseId rather than a
        // NullPointerException.
        dto.sublicenseId = li.getSublicense() != null ? li.getSublicense().getId() : null;
        return dto;
    }
}
