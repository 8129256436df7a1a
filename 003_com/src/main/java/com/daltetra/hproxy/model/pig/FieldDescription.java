/*
 * Describes one named, typed field whose nested fields can form a schema tree.
 */
package com.daltetra.hproxy.model.pig;

import java.util.List;

public class FieldDescription {
    public String name;
    public String type;    
    public List<FieldDescription> fields;
}
