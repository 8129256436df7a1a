package com.daltetra.dip.server.services.catalog.external;

import com.daltetra.dip.coremodel.ExternalTable;
import com.daltetra.dip.security.model.PublicUser;

import java.util.ArrayList;
import java.util.List;

/**
 * What the external catalog tells about a table: the table, its users and the DSS items related to
 * it, by project, as the indexer stores them in the "rawRelatedItems" payload of the table's document.
 */
public class ExternalTableSummary {
    public final ExternalTable table;
    public final List<PublicUser> users;
    public final DSSItemsResponse relatedItems;

    public ExternalTableSummary(ExternalTable table, List<PublicUser> users, DSSItemsResponse relatedItems) {
        this.table = table;
        this.users = users;
        this.relatedItems = relatedItems;
    }

    /**
     * The projects holding a dataset that reads the table.
     */
    public static class DSSItemsResponse {
        public List<DSSItemsProject> projects = new ArrayList<>();
    }

    public static class DSSItemsProject {
        public String name;
        public String key;
        public List<DSSItemsDataset> datasets = new ArrayList<>();

        public DSSItemsProject(String name, String key) {
            this.name = name;
            this.key = key;
        }
    }

    /**
     * A dataset on the table as listed under one project. A foreign one is exposed to that project
     * from its own project.
     */
    public static class DSSItemsDataset {
        public String name;
        public long creationDate;
        public String description;
        public String type;
        public boolean foreign;
        public String exposedFromProjectKey;
        public String exposedFromDataset;
        public List<DSSItemsExposedProject> exposedInProjects;
        public List<PublicUser> contributors;
        public List<DSSItemsRecipe> recipes;
    }

    public static class DSSItemsExposedProject {
        public String name;
        public String key;
    }

    public static class DSSItemsRecipe {
        public String name;
        public String type;
        public List<PublicUser> contributors;
    }
}
