/*
 * UI model carrying selectable container names, the project default, the global default and the
 * resolved inherit value.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class ContainerNamesWithProjectDefault {
    public List<String> containerNames = new ArrayList<>();
    public ContainerExecSelection projectDefault;
    public String globalDefault;
    public String resolvedInheritValue;
}
