/*
 * Holds one record shown for labeling: its id, a map of extra values, an optional pre-label and a
 * flag on that pre-label's validity.
 */
package com.daltetra.dip.labeling;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.Map;

@UIModel
public class LabelingRecord {

    public String id;

    public Map<String, Object> extraColumns = new HashMap<>();

    public Label<?> preLabel;

    public Boolean invalidPreLabel;

    public LabelingRecord(String id) {
        this.id = id;
    }
}
