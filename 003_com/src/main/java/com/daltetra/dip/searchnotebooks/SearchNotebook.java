/*
 * Models a search notebook as a taggable object: a named, ordered list of query cells tied to a
 * connection, where each cell has its own search scope. The overridden accessors fill the taggable
 * contract by reporting the SEARCH_NOTEBOOK type and exposing project key, id and name as the
 * display name. A lighter list item takes a snapshot of a notebook for listings.
 */
package com.daltetra.dip.searchnotebooks;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public class SearchNotebook extends TaggableObjectsService.TaggableObject {
    @JSON.FileTransient
    public String projectKey;
    @JSON.FileTransient
    public String id;
    public String name;
    /**
     * Reads the static constant declared below; a static final is set before any instance exists,
     * so each new notebook starts with this language.
     */
    @JSON.FileTransient
    public String language = LANGUAGE;
    public String connection;

    public static final String LANGUAGE = "ES_QUERY_STRING";

    /**
     * Starts empty rather than null, so callers can add cells at once.
     */
    public List<SearchNotebookCell> cells = new ArrayList<>();

    public static class SearchNotebookCell {
        public String id;
        public String name;
        public String query;
        public SearchScope searchScope;
        public long lastExecutionTimestamp;

        public static class SearchScope {
            public enum QueryScope {
                INDICES, INDEX_PATTERN, DATASETS
            }
            public QueryScope scope;
            /**
             * Both lists start empty, never null, whatever scope is chosen.
             */
            public List<String> indices  = new ArrayList<>();
            public List<String> datasets  = new ArrayList<>();
            public String indexPattern;
        }
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.SEARCH_NOTEBOOK;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public void setProjectKey(String s) {
        projectKey = s;
    }

    @Override
    public void setId(String s) {
        id = s;
    }

    public static class SearchNotebookListItem extends TaggableObjectsService.TaggableListItem {
        public final String connection;
        public final String language;

        /**
         * Copies connection and language once into final fields, so later edits to the notebook do
         * not reach this item.
         */
        public SearchNotebookListItem(SearchNotebook nbk) {
            super(nbk);
            this.connection = nbk.connection;
            this.language = nbk.language;
        }

        /**
         * Reports the same type as the notebook it was built from.
         */
        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.SEARCH_NOTEBOOK;
        }
    }

    public boolean automationLocal;
}
