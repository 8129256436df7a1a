/*
 * Names fixed global code folders as sequences of path elements. Each sequence is resolved either
 * absolutely under the application base folder or relatively under projects/<projectKey>. LIB is
 * the common parent folder of LIB_R and LIB_PYTHON.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.transactions.fs.RelFile;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public enum GlobalCodeZone {
    LIB_R("lib", "R"),
    LIB_PYTHON("lib", "python"),
    LIB("lib"),
    LOCAL_STATIC("local", "static");

    private final String[] elements;

    private GlobalCodeZone(String... elements) {
        this.elements = elements;
    }

    /**
     * Example: LIB_PYTHON resolves to <base folder>/lib/python.
     */
    public File getPath() {
        File path = new File(ApplicationConfigurator.getBaseFolder());
        for (String element : elements) {
            path = new File(path, element);
        }
        return path;
    }
    
    /**
     * Example: LIB_R with "P1" gives projects/P1/lib/R. The blank check is an assert, so it only
     * runs when assertions are enabled.
     */
    public RelFile getPath(String projectKey) {
        assert StringUtils.isNotBlank(projectKey);
        List<String> projectElements = Lists.newArrayList("projects",projectKey);
        projectElements.addAll(Arrays.asList(elements));
        return new RelFile(projectElements);
    }
    
    /**
     * The zone's elements are not used, so every zone returns the same single-element path, just
     * the project key.
     */
    public RelFile getProjectSubPath(String projectKey) {
        assert StringUtils.isNotBlank(projectKey);
        List<String> projectElements = Lists.newArrayList(projectKey);
        return new RelFile(projectElements);
    }

    /**
     * Example: LOCAL_STATIC gives "local/static", joined with '/' whatever the platform separator.
     */
    public String getZoneSubPath() {
        return StringUtils.join(elements, "/");
    }
}
