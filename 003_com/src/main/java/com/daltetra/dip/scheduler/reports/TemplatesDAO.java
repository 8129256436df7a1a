/*
 * Finds report template files for two template kinds, each mapped to a path under the built-in
 * resources directory and under a user "resources" directory. list collects the .ftl and .dtl
 * files from the built-in directory and then from the user directory. get resolves a file name in
 * the user directory first and falls back to the built-in one. In both directories, get rejects
 * any name that resolves outside that directory's root.
 */
package com.daltetra.dip.scheduler.reports;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.com.google.common.collect.ObjectArrays;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TemplatesDAO {

    public static enum TemplateType {
        SCENARIO("scenarios", "report-templates"),
        DIRECT_USAGE("integration", "direct-templates");

        /**
         * Path segments appended both to the built-in resource root and, after "resources", to the
         * user root.
         */
        private final String[] resourcePathChunks;

        TemplateType(String... resourcePathChunks) {
            this.resourcePathChunks = resourcePathChunks;
        }
    }

    public static class TemplateDef {
        String fileName;
        String displayName;
    }

    private TemplateDef fromFile(File f) {
        TemplateDef tdef = new TemplateDef();
        tdef.fileName = f.getName();
        // Strips a trailing extension of lowercase letters for display; for example "weekly.ftl"
        // becomes "weekly".
        tdef.displayName = f.getName().replaceAll("\\.[a-z]*$", "");
        return tdef;
    }

    /**
     * Missing directories are skipped; a name present in both directories is listed twice,
     * built-in entry first.
     */
    public List<TemplateDef> list(TemplateType templateType) {
        List<TemplateDef> ret = new ArrayList<>();
        File builtin = ApplicationConfigurator.getResourceFile(templateType.resourcePathChunks);
        if (builtin.isDirectory()) {
            for (File f : builtin.listFiles()) {
                if (f.getName().endsWith(".ftl") || f.getName().endsWith(".dtl")) {
                    ret.add(fromFile(f));
                }
            }
        }
        File user = ApplicationConfigurator.getFile(ObjectArrays.concat("resources", templateType.resourcePathChunks));
        if (user.isDirectory()) {
            for (File f : user.listFiles()) {
                if (f.getName().endsWith(".ftl") || f.getName().endsWith(".dtl")) {
                    ret.add(fromFile(f));
                }
            }
        }
        return ret;
    }

    /**
     * A user file with the same name shadows the built-in one; if neither is a regular file, an
     * IllegalArgumentException-style error names the file.
     */
    public File get(String fileName, TemplateType templateType) throws IOException, DKUSecurityException {
        // user dir
        File userRoot  = ApplicationConfigurator.getFile(ObjectArrays.concat("resources", templateType.resourcePathChunks));
        // The file name is joined to the chunks before resolving, so a name with ".." segments is
        // caught only by the check that follows.
        File user = ApplicationConfigurator.getFile(ObjectArrays.concat("resources", ObjectArrays.concat(templateType.resourcePathChunks, fileName)));
        // check that giving a file name of '../../../etc/pass' won't allow escaping the root
        if (!DKUFileUtils.isWithin(userRoot, user)) {
            throw new DKUSecurityException("Trying to access a file outside the templates directory").withCode(SecurityCodes.ERR_SECURITY_PATH_ESCAPE);
        } else {
            if (user.isFile()) {
                return user;
            }
        }
        // built-in dir
        File builtinRoot  = ApplicationConfigurator.getResourceFile(templateType.resourcePathChunks);
        File builtin = ApplicationConfigurator.getResourceFile(ObjectArrays.concat(templateType.resourcePathChunks, fileName));
        // check that giving a file name of '../../../etc/pass' won't allow escaping the root
        if (!DKUFileUtils.isWithin(builtinRoot, builtin)) {
            // A built-in path that escapes its root raises a plain SecurityException, unlike the
            // user-directory case.
            throw new SecurityException("Illegal file access");
        } else {
            if (builtin.isFile()) {
                return builtin;
            }
        }
        throw ErrorContext.iae("Unknown template file " + fileName);
    }


}
