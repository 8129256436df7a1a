/*
 * Carries one page of history field search results and a flag that says whether another page
 * follows.
 */
package com.daltetra.gh.core.models.history.blueprint;

import com.daltetra.gh.core.models.history.HistoryField;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class UIHistoryFieldSearchResult {

    public List<HistoryField> fields = new ArrayList<>();
    public boolean hasNextPage;

    public static UIHistoryFieldSearchResult build(@Nullable List<HistoryField> fields, boolean hasNextPage) {
        UIHistoryFieldSearchResult searchResult = new UIHistoryFieldSearchResult();
        // A null list keeps the empty default, so fields is never null after build. A non-null
        // list is copied.
        if (fields != null) {
            searchResult.fields = new ArrayList<>(fields);
        }
        searchResult.hasNextPage = hasNextPage;
        return searchResult;
    }
}
