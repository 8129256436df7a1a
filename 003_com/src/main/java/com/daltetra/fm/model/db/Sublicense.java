package com.daltetra.fm.model.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A sublicense of a tenant: a labelled restriction of the tenant's license (its JSON as the
 * license's "sublicense" object), which instances of the tenant may use instead of the whole license.
 */
@Entity(name="sublicense")
public class Sublicense {
    @Id
    private String id;

    @ManyToOne(fetch=FetchType.LAZY)
    private Tenant tenant;

    private String label;

    /** The sublicense JSON object, null when none was given */
    @Column(length=100000)
    private String sublicense;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSublicense() {
        return sublicense;
    }

    public void setSublicense(String sublicense) {
        this.sublicense = sublicense;
    }
}
