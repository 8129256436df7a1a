/*
 * Status of a saved model for the UI: an optional active version id and a list of version headers.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

@UIModel
public abstract class SMStatus<T extends SMVersionHeader> {
    public @UINullable String activeVersionId;
    public List<T> versions = new ArrayList<>();
}
