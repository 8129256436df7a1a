/*
 * JPA entity for a tenant-scoped group identified by a string groupId. It holds admin, write and
 * read flags that toPermissions turns into a Permissions value. Users link to groups through a
 * many-to-many relation owned by FMUser.
 */
package com.daltetra.fm.model.db;

import com.daltetra.fm.security.model.Permissions;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;

@Entity(name="fmgroup")
public class FMGroup {
    /**
     * The numeric primary key is drawn from the fmgroup_sequence database sequence and is separate
     * from the string groupId.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "fmgroup_sequence")
    @SequenceGenerator(name = "fmgroup_sequence", sequenceName = "fmgroup_sequence")
    private int id;

    /**
     * With lazy loading, the tenant is fetched on first access, which needs an open persistence
     * context.
     */
    @ManyToOne(fetch=FetchType.LAZY)
    private Tenant tenant;

    private String groupId;

    private boolean admin;

    private boolean write;

    private boolean read;

    /**
     * Because mappedBy points at FMUser.groups, the user side owns the join, and editing only this
     * set does not change stored membership.
     */
    @ManyToMany(mappedBy="groups", fetch=FetchType.LAZY)
    private Set<FMUser> users = new HashSet<>();

    public Permissions toPermissions() {
        return new Permissions().withAdmin(admin).withRead(read).withWrite(write);
    }

    public int getId() {
        return id;
    }

    public void setId(int groupId) {
        this.id = groupId;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isWrite() {
        return write;
    }

    public void setWrite(boolean write) {
        this.write = write;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public Set<FMUser> getUsers() {
        return users;
    }

    public void setUsers(Set<FMUser> users) {
        this.users = users;
    }
}
