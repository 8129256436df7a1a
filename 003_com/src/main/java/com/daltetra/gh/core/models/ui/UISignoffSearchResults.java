/*
 * One page of signoff search results, plus whether another page follows.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class UISignoffSearchResults {
    public boolean hasNextPage;
    public List<Signoff> signoffs = new ArrayList<>();

    public static UISignoffSearchResults build(boolean hasNextPage, @Nullable List<Signoff> signoffs) {
        UISignoffSearchResults res = new UISignoffSearchResults();
        res.hasNextPage = hasNextPage;
        // A null list keeps the empty list from the field initializer; otherwise the entries are
        // copied, so the caller can change its own list afterwards.
        if (signoffs != null) {
            res.signoffs = new ArrayList<>(signoffs);
        }
        return res;
    }
}
