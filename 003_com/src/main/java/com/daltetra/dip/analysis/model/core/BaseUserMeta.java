/*
 * Holds a user-editable name, description and key-value labels; labels start as an empty list.
 */
package com.daltetra.dip.analysis.model.core;

import com.daltetra.dip.coremodel.SimpleKeyValue;

import java.util.ArrayList;
import java.util.List;

public class BaseUserMeta {
    public List<SimpleKeyValue> labels = new ArrayList<>();
    public String description;
    public String name;
}
