package com.daltetra.dip.sql;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.custom.AbstractElementLoadedDesc;
import com.daltetra.dip.custom.ICustomJavaElementLoadedDesc;

import java.util.Collections;
import java.util.List;

/**
 * A SQL dialect loaded from a plugin: its parsed descriptor, registered under its type in
 * CustomSQLDialectsRegistry.
 */
public class LoadedJavaDialect extends AbstractElementLoadedDesc implements ICustomJavaElementLoadedDesc {
    private static final long serialVersionUID = 1L;

    public final CustomJavaDialectDesc desc;
    public final String dialectType;

    public LoadedJavaDialect(String dialectType, String ownerPluginId, String id, CustomJavaDialectDesc desc) {
        super(id, ownerPluginId);
        this.dialectType = dialectType;
        this.desc = desc;
    }

    public CustomJavaDialectDesc getDesc() {
        return desc;
    }

    @Override
    public String getType() {
        return dialectType;
    }

    /**
     * A dialect descriptor declares no parameters.
     */
    @Override
    public List<ParamDesc> getParams() {
        return Collections.emptyList();
    }

    /**
     * A dialect descriptor has no Python setup.
     */
    @Override
    public String getPythonSetupFileName() {
        return null;
    }
}
