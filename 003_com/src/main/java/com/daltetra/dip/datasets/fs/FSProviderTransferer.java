/*
 * Copies files found on a source FSProvider to a destination that subclasses define.
 * enumeratePaths lists the files under a source path recursively. writePaths copies each listed
 * file into the stream that writeToStream opens for its destination path and returns the summed
 * sizes. transfer itself is left to subclasses.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
    Helper class to transfer files from one FS Provider to another.
 */
public abstract class FSProviderTransferer {
    private static final Logger logger = Logger.getLogger("dip.fsprovider.transfer");
    private final FSProvider from;

    public FSProviderTransferer(FSProvider from) {
        this.from = from;
    }

    public abstract long transfer(String fromPath, String toPath) throws IOException, CodedException, DKUSecurityException;

    protected abstract OutputStream writeToStream(String path) throws IOException, CodedException, DKUSecurityException;

    /**
     * Each enumerated path must begin with the normalized fromPath, because its relative part is
     * taken by cutting off that many characters. Writing stops at the first file that fails, and
     * files already written stay written.
     */
    protected long writePaths(String fromPath, String toPath, List<FSPath> fromPaths) throws IOException {
        final String fromPathLNT = PathUtils.makeLeadingNoTrailing(fromPath);
        long totalSize = 0L;
        for (FSPath path : fromPaths) {
            String pathInFrom = path.path().substring(fromPathLNT.length());
            // A blank remainder means the source path is the file itself, so its basename is used
            // instead; a root source is refused.
            if (StringUtils.isBlank(pathInFrom)) {
                if ("/".equals(fromPathLNT)) {
                    throw new IOException("Cannot transfer root path of source");
                } else {
                    pathInFrom = PathUtils.splitBasename(path.path()).second;
                }
            }
            final String pathInTo;
            // A blank or root destination keeps the relative path as it is; otherwise the relative
            // path is joined under toPath with a slash.
            if (StringUtils.isBlank(toPath) || "/".equals(toPath)) {
                pathInTo = pathInFrom;
            } else {
                pathInTo = toPath + "/" + pathInFrom;
            }

            logger.info("Transfer '" + path.path() + "' to '" + pathInTo + "'");

            // Try-with-resources closes both streams whether or not the copy succeeds.
            try (InputStream is = from.read(path.path()).rawStream();
                 final OutputStream os = writeToStream(pathInTo)) {
                IOUtils.copy(is, os);

            } catch (InterruptedException e) {
                // Restores the thread's interrupt flag before wrapping. Of the other failures,
                // security errors become IOException, IOException passes through, and any other
                // exception becomes RuntimeException.
                Thread.currentThread().interrupt();
                throw new IOException("Failed to copy " + path.path(), e);
            } catch (DKUSecurityException e) {
                throw new IOException("Failed to copy " + path.path(), e);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // Adds the size the enumeration reported for the file, not a count of the bytes
            // copied.
            totalSize += path.getSize();
        }
        return totalSize;
    }

    /**
     * Enumeration failures raise IOException. A missing source prefix or a null path list instead
     * yields an empty, mutable list, so the caller transfers nothing.
     */
    protected List<FSPath> enumeratePaths(String fromPath) throws IOException, CodedException, DKUSecurityException {
        // Enumerate the files to transfer on the source FS
        final FSEnumerationResult fromFilesEnumeration = from.enumerateRecursive(fromPath, new FSEnumerationSettings());
        if (fromFilesEnumeration.getError() != null) {
            throw new IOException("Could not enumerate files to transfer", fromFilesEnumeration.getError());
        }
        final List<FSPath> fromPaths;
        if (!fromFilesEnumeration.enumerationPrefixExists()) {
            logger.warn("No file to transfer, target folder or file is empty");
            fromPaths = Lists.newArrayList();
        } else if (!fromFilesEnumeration.isSuccessful()) {
            throw new IOException("Could not enumerate files to transfer, unknown error");
        } else {
            if (fromFilesEnumeration.getPaths() == null) {
                logger.warn("No file to transfer, no paths");
                fromPaths = Lists.newArrayList();
            } else {
                fromPaths = Lists.newArrayList(fromFilesEnumeration.getPaths());
            }
        }
        logger.info("Got " + fromPaths.size() + " files to transfer");
        return fromPaths;
    }
}
