/*
 * Pairs a signoff search config with optional pagination into one query object, built through the
 * static build method.
 */
package com.daltetra.gh.core.models.signoff.search;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class SignoffSearchQuery {

    public SignoffSearchConfig signoffSearchConfig;
    /**
     * Null means the query carries no paging input.
     */
    public @Nullable SignoffPagination signoffPagination;

    /**
     * Stores both references as given, with no copy and no null check on the config.
     */
    public static SignoffSearchQuery build(SignoffSearchConfig signoffSearchConfig, @Nullable SignoffPagination signoffPagination) {
        final SignoffSearchQuery signoffSearchQuery = new SignoffSearchQuery();
        signoffSearchQuery.signoffSearchConfig = signoffSearchConfig;
        signoffSearchQuery.signoffPagination = signoffPagination;
        return signoffSearchQuery;
    }

}
