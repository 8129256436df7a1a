/*
 * A labeling record identified by an id that carries one piece of text, stored unchanged.
 */
package com.daltetra.dip.labeling.text;

import com.daltetra.dip.labeling.LabelingRecord;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class TextLabelingRecord extends LabelingRecord {
    public final String text;

    public TextLabelingRecord(String id, String text) {
        super(id);
        this.text = text;
    }
}
