/*
 * Carries paging input for history searches: a nullable last action id and a page size.
 */
package com.daltetra.gh.core.models.history.search;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

@UIModel
public class HistorySearchPagination {

    public static final int DEFAULT_PAGE_SIZE = 20;

    @UINullable
    public Long lastActionId;
    public int pageSize;

}
