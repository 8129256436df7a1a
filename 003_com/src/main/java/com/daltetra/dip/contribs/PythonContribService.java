/*
 * Discovers the files ending in .py in the contribs/python folder, runs each one in a fresh Python
 * interpreter and wraps the top-level "map" function it defines in a PythonContrib. The single
 * shared instance comes from getInstance. getContribs loads every script once and caches the
 * results by contrib name, and later calls reuse that cache. getContrib only reads the cache, so
 * getContribs must run first, because contribs stays null until then.
 */
package com.daltetra.dip.contribs;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.util.PythonInterpreterFactory;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.filefilter.SuffixFileFilter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.python.core.PyFunction;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

public class PythonContribService {

    /**
     * Lazily created singleton; getInstance is synchronized so concurrent first calls still build
     * only one instance.
     */
    private static PythonContribService service_;

    public synchronized static PythonContribService getInstance() {
        if (service_ == null) {
            service_ = new PythonContribService();
        }
        return service_;
    }

    Map<String, PythonContrib> contribs;

    protected File baseFolder() {
        return ApplicationConfigurator.getFile("contribs", "python");
    }

    public File[] listPythonFiles() {
        File baseFolder = baseFolder();
        if (baseFolder.exists() &&  baseFolder.isDirectory()){
            // Non-matching names are filtered out; a missing folder, or a path that is not a
            // directory, yields an empty array instead.
            return baseFolder.listFiles((FilenameFilter) new SuffixFileFilter(".py"));
        }
        return new File[0];
    }

    public void addFile(File f) throws IOException {
        // The folder is created on the first upload, so copyFileToDirectory has a target and the
        // copy keeps the source file's name.
        if (!baseFolder().exists()) {
            baseFolder().mkdirs();
        }

        FileUtils.copyFileToDirectory(f, baseFolder());
    }

    DKULogger logger = DKULogger.getLogger("python.contrib");

    public synchronized PythonContrib getContrib(String name) {
        return contribs.get(name);
    }

    public PythonContrib loadContrib(File f) throws Exception {
        // The source text is read before execution so the returned contrib carries the script as
        // it was loaded.
        String fileContent = DKUFileUtils.readFileToStringUTF8(f);

        logger.info("Loading Python contrib " + f);
        try (PythonInterpreter interpreter = PythonInterpreterFactory.newInstance(true)) {
            interpreter.execfile(f.getAbsolutePath());

            PyObject entryPointObj = interpreter.get("map");
            // A missing "map" or a "map" that is not a function rejects the whole file.
            if (!(entryPointObj instanceof PyFunction)) {
                throw new Exception("No Map Function in " + f);
            }
            PyFunction func = (PyFunction) entryPointObj;
            PythonContrib contrib = new PythonContrib(func, f, fileContent);
            return contrib;
        }

    }

    public synchronized Collection<PythonContrib> getContribs() {
        if (contribs != null) {
            return contribs.values();
        } else {
            contribs = new HashMap<>();
            // When this variable is set, the empty map stays cached, so later calls return nothing
            // without rescanning the folder.
            if (System.getenv("DKU_NO_PYCONTRIBS") != null) {
                return contribs.values();
            }

            for (File f : listPythonFiles()) {
                try {
                    PythonContrib contrib = loadContrib(f);
                    // A later file whose contrib has the same name replaces the earlier one; a
                    // failing file is only logged, so other scripts still load.
                    contribs.put(contrib.name, contrib);
                } catch (Exception e) {
                    logger.warn(e);
                }
            }
            return contribs.values();
        }
    }
}
