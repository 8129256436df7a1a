package com.daltetra.fm.server.core;

import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.license.FMLicenseStatusService;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.CloudCredentialsDTO;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.lang.reflect.Field;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The cloud credentials, license and cloud tags of a tenant, stored on its row.
 */
@Service
public class TenantCredentialsService {
    @Autowired
    private DatabaseAccessService dbService;
    @Autowired
    private FMLicenseStatusService licenseStatusService;

    private Tenant getTenant(String tenantId) {
        Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
        if (tenant == null) {
            throw new IllegalArgumentException("Unknown tenant: " + tenantId);
        }
        // The thread's entity manager may hold the tenant as read by an earlier call
        dbService.getThreadEM().refresh(tenant);
        return tenant;
    }

    public CloudCredentialsDTO getCloudCredentialsDTO(AuthCtx authCtx, String tenantId) throws ReflectiveOperationException {
        Tenant tenant = getTenant(tenantId);
        CloudCredentialsDTO dto = new CloudCredentialsDTO();
        // The DTO fields stand on the tenant under the same names
        for (Field field : CloudCredentialsDTO.class.getFields()) {
            field.set(dto, Tenant.class.getField(field.getName()).get(tenant));
        }
        return dto;
    }

    public void updateCloudCredentials(AuthCtx authCtx, String tenantId, CloudCredentialsDTO dto) throws ReflectiveOperationException {
        // A license is stored only once it is reported valid, as the UI route checks it first: the
        // licensing status takes a stored license as valid
        if (StringUtils.isNotBlank(dto.license)) {
            LicenseStatusService.LicensingStatus status = licenseStatusService.getLicensingStatus(JSON.parse(dto.license, License.class));
            if (!status.valid) {
                throw new IllegalArgumentException("Bad license: " + status.invalidMessage);
            }
        }
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            Tenant tenant = getTenant(tenantId);
            for (Field field : CloudCredentialsDTO.class.getFields()) {
                Tenant.class.getField(field.getName()).set(tenant, field.get(dto));
            }
            rwt.commit();
        }
    }

    public CloudTagList getCloudTags(String tenantId) {
        return CloudTagList.fromJSON(getTenant(tenantId).cloudTags);
    }

    public void updateCloudTags(AuthCtx authCtx, String tenantId, CloudTagList tags) {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            getTenant(tenantId).cloudTags = CloudTagList.toJSON(tags);
            rwt.commit();
        }
    }
}
