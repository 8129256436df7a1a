/*
 * Holds this dataset type's settings as public fields: connection, path, keywords and an
 * empty-readiness flag. The DatasetParams getters expose the connection and the flag, and keywords
 * starts as an empty list.
 */
package com.daltetra.dip.datasets.sharepointonlinelist;

import com.daltetra.dip.datasets.DatasetHandler;

import java.util.ArrayList;
import java.util.List;

public class SharePointOnlineListDatasetConfig implements DatasetHandler.DatasetParams {

    private static final long serialVersionUID = -1L;

    public String connection;

    public boolean notReadyIfEmpty;

    public String path;

    public List<String> keywords = new ArrayList<>();

    @Override
    public String getConnection() {
        return connection;
    }

    @Override
    public boolean isNotReadyIfEmpty() {
        return notReadyIfEmpty;
    }

}
