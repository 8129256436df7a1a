/*
 * Stores and reads sublicense records for one tenant, turning each stored row into a DTO whose
 * sublicense body is parsed from stored JSON text. Each lookup first loads the Tenant entity by id
 * and filters its query by that entity, so an id that belongs to another tenant is treated as
 * missing. Only creation opens and commits its own read-write transaction; the other methods use
 * the thread's entity manager directly.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.db.Sublicense;
import com.daltetra.fm.model.db.Tenant;
import com.daltetra.fm.model.published.SublicenseDTO;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class SublicenseCRUDService {

    @Autowired
    private DatabaseAccessService dbService;

    public List<SublicenseDTO> list(String tenantId) {
        Tenant t = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert t != null;
        return dbService.listResults(Sublicense.class, "SELECT sl from sublicense sl where sl.tenant=?1", t).stream().map(SublicenseCRUDService::convertToDTO).collect(Collectors.toList());
    }

    /**
     * Throws IllegalArgumentException instead of returning null when no row matches both tenant
     * and id.
     */
    public SublicenseDTO get(String tenantId, String slId) {
        Tenant t = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert t != null;
        Sublicense sl = dbService.getSingleResult(Sublicense.class, "SELECT sl from sublicense sl where sl.tenant=?1 AND sl.id=?2", t, slId);
        if (sl == null) {
            throw new IllegalArgumentException("Sublicense does not exist");
        }
        return convertToDTO(sl);
    }

    public SublicenseDTO create(AuthCtx authCtx, String tenantId, SublicenseDTO dto) {
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            Tenant tenant = dbService.getThreadEM().find(Tenant.class, tenantId);
            assert tenant != null;

            Sublicense sl = new Sublicense();
            // The id is built here from the "sl-" prefix and a generated key, so any id set in the
            // incoming DTO is ignored.
            sl.setId("sl-" + SecretKeyGenerator.generate(12));
            sl.setTenant(tenant);
            sl.setLabel(dto.label);

            // A null DTO body leaves the stored sublicense null, which convertToDTO later returns
            // as an empty object.
            if (dto.sublicense != null) {
                sl.setSublicense(JSON.json(dto.sublicense));
            }

            rwt.getThreadEM().persist(sl);
            // The commit comes before the DTO is built, so the returned id is the one just
            // persisted.
            rwt.commit();
            return convertToDTO(sl);
        }
    }

    public void update(@SuppressWarnings("unused") AuthCtx authCtx, String tenantId, SublicenseDTO dto) {
        Tenant t = dbService.getThreadEM().find(Tenant.class, tenantId);
        assert t != null;
        Sublicense sl = dbService.getSingleResult(Sublicense.class, "SELECT sl from sublicense sl where sl.tenant=?1 AND sl.id=?2", t, dto.id);
        if (sl == null) {
            throw new IllegalArgumentException("Sublicense does not exist");
        }

        // The label is overwritten even when null, but a null sublicense body keeps the stored
        // JSON unchanged.
        sl.setLabel(dto.label);
        if (dto.sublicense != null) {
            sl.setSublicense(JSON.json(dto.sublicense));
        }

        dbService.getThreadEM().persist(sl);
    }

    private static SublicenseDTO convertToDTO(Sublicense sl) {
        SublicenseDTO dto = new SublicenseDTO();
        dto.id = sl.getId();
        dto.label = sl.getLabel();
        // A stored null becomes an empty JsonObject, so the DTO's sublicense field is never null.
        if (sl.getSublicense() != null) {
            dto.sublicense = JSON.parse(sl.getSublicense(), JsonObject.class);
        } else {
            dto.sublicense = new JsonObject();
        }
        return dto;
    }

}
