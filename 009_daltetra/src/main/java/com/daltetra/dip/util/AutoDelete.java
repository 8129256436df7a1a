/*
 * Wraps a path as a File that deletes itself when closed, so it can be used in try-with-resources.
 * A directory is removed recursively and a plain file is removed directly. Failures are logged,
 * not thrown.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.utils.ExceptionUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * A file or directory that is deleted when closed.
 */
public class AutoDelete extends File implements AutoCloseable {
    private static final long serialVersionUID = -133238983268210147L;

    public AutoDelete(File f) {
        super(f.getAbsolutePath());
    }

    @Override
    public void close() {
        try {
            if (isDirectory()) {
                FileUtils.deleteDirectory(this);
            } else if (isFile()) {
                FileUtils.forceDelete(this);
            }
        } catch (Exception e) {
            logger.error("Unable to delete temporary : " + this.getAbsolutePath() + ": " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    private static Logger logger = Logger.getLogger(AutoDelete.class);
}
