/*
 * Model of which columns can be used: a required sample id, the names of cacheable columns, and a
 * list of usable columns. Each usable column holds its name, type, a cacheable flag and meaning
 * info.
 */
package com.daltetra.dip.pivot.backend.model;

import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.shaker.text.StringNormalizationMode;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@UIModel
public class ColumnSummary {
    public String requiredSampleId;

    public List<String> cacheableColumns = new ArrayList<String>();

    static public class MeaningInfo {
        public String id;
        public StringNormalizationMode normalizationMode;
        public Map<String, String> colorMap;

        /**
         * Takes the id, normalization mode and color map from the given UserDefinedMeaning,
         * reading the map through getColorMap.
         */
        public MeaningInfo(UserDefinedMeaning udm) {
            this.id = udm.id;
            this.normalizationMode = udm.normalizationMode;
            this.colorMap = udm.getColorMap();
        }
    }

    static public class UsableColumn {
        public String column;
        public String type;
        public boolean cacheable;
        public MeaningInfo meaningInfo;
    }

    public List<UsableColumn> usableColumns = new ArrayList<UsableColumn>();
}
