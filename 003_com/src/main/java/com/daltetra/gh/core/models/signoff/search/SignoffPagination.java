/*
 * Carries the paging inputs for a signoff search: an optional lastSignoffId, an optional pageSize,
 * and a DEFAULT_PAGE_SIZE constant of 10.
 */
package com.daltetra.gh.core.models.signoff.search;

import com.daltetra.gh.core.models.signoff.SignoffId;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class SignoffPagination {

    public static final int DEFAULT_PAGE_SIZE = 10;

    public @Nullable SignoffId lastSignoffId;
    public @Nullable Integer pageSize;

}
