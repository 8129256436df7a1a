/*
 * Plain public-field record, annotated @UIModel, describing one connection: its name, description,
 * type, whether it is SQL, and its filesystem provider types.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

@UIModel
public class ManagedDatasetConnection {
    public String name;

    public String description;

    public String type;

    public boolean sql;

    public List<String> fsProviderTypes;
}
