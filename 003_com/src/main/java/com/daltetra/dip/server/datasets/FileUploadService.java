/*
 * Stores uploaded files on local disk under the application's "uploads" tree, either in a
 * per-dataset directory or in a temporary upload box whose directory is named by a random SHA-256
 * id, or else through a dataset handler's own filesystem provider. handleAddFile drives every add:
 * it writes either one file or each entry of a zip archive through an FSProvider, refuses to
 * overwrite, and reports each written file as an UploadedFile. Excel workbooks added to upload
 * boxes become one entry per sheet. Listing and removal work on the same directories, and adds
 * through an HDFS provider are followed by a permissions sync on the dataset.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.fs.HDFSProvider;
import com.daltetra.dip.datasets.fs.LocalFSProvider;
import com.daltetra.dip.datasets.fs.UploadableDatasetConfig;
import com.daltetra.dip.datasets.fs.UploadedFilesDatasetHandler;
import com.daltetra.dip.datasets.fs.hdfs.HDFSPermissionsSynchronizer;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.formats.excel.ExcelFilesAnalyzer;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileUploadService {
    
    @Autowired
    DatasetsDAO datasetsDAO;
    
    /**
     * Relative path elements that ApplicationConfigurator resolves; for example, project "P" and
     * dataset "d" give uploads/P/datasets/d.
     */
    private static String[] localDatasetPathElts(String projectKey, String datasetName) {
        return new String[] {"uploads", projectKey, "datasets", datasetName};
    }

    public static File localDatasetDir(String projectKey, String datasetName) {
        return ApplicationConfigurator.getFile(localDatasetPathElts(projectKey, datasetName));
    }
    
    /**
     * Boxes live beside dataset directories under uploads/tmp_upload_box/<id>, so the id returned
     * by newUploadBox is the only handle a caller has on the box.
     */
    public static File uploadBoxDir(String uploadBoxId) {
        return ApplicationConfigurator.getFile("uploads", "tmp_upload_box", uploadBoxId);
    }

    /** Upload box dir, if set, has precedence over local dataset dir */
    public static File datasetOrUploadBoxDir(Dataset dataset) {
        // Precondition: the dataset's params must implement UploadableDatasetConfig, or this cast
        // throws ClassCastException.
        if (((UploadableDatasetConfig) dataset.getParams()).getUploadBoxId() != null) {
            // The id is read a second time through getParamsAs typed as UploadedFilesConfig, so in
            // this branch the params must also fit that class.
            return uploadBoxDir(dataset.getParamsAs(BuiltinFSDatasets.UploadedFilesConfig.class).uploadBoxId);
        } else {
            return localDatasetDir(dataset.getProjectKey(), dataset.getName());
        }
    }
    
    public String newUploadBox() throws IOException {
        // The same random value is both the box id and its directory name.
        String uploadBoxId = SecretKeyGenerator.getRandomSHA256();
        File uploadBoxDir = uploadBoxDir(uploadBoxId);
        // An existing directory with this id counts as a collision and is rejected, not reused, so
        // two boxes never share a directory.
        if (uploadBoxDir.isDirectory())
            // Statistically speaking, this should not happen ...
            throw new IOException("Statistically speaking, this should not happen ...: " + uploadBoxId);
        DKUFileUtils.mkdirs(uploadBoxDir);
        return uploadBoxId;
    }
    
    /**
     * Removes the box and everything in it; a missing box is reported as an error rather than
     * ignored.
     */
    public static void deleteUploadBox(String uploadBoxId) throws IOException {
        File uploadBoxDir = uploadBoxDir(uploadBoxId);
        if (!uploadBoxDir.isDirectory())
            throw ErrorContext.iaef("Upload box dir %s does not exist or is not a directory", uploadBoxId);
        DKUFileUtils.forceDelete(uploadBoxDir);
    }
    
    public static void deleteFileFromUploadBox(String uploadBoxId, String path) throws IOException {
        File uploadBoxDir = uploadBoxDir(uploadBoxId);
        if (!uploadBoxDir.isDirectory())
            throw ErrorContext.iaef("Upload box dir %s does not exist or is not a directory", uploadBoxId);
        // The path is resolved through getWithin relative to the box directory; if nothing is
        // there the call does nothing, whereas removeFileFromUploadBox throws for a missing file.
        File file = DKUFileUtils.getWithin(uploadBoxDir, path);
        if (file.exists()) {
            DKUFileUtils.forceDelete(file);
        }
    }
    
    public UploadedFiles addFileToUploadBox(String uploadBoxId, InputStream is, String name) throws IOException, DKUSecurityException, CodedException, InterruptedException {
        File uploadBoxDir = uploadBoxDir(uploadBoxId);
        if (!uploadBoxDir.isDirectory())
            throw ErrorContext.iaef("Upload box dir %s does not exist or is not a directory", uploadBoxId);
        // The provider is rooted at the box directory so that entry names resolve inside it;
        // try-with-resources closes it once the write returns or fails.
        try (FSProvider target = LocalFSProvider.makeFSProviderOnRoot(uploadBoxDir.getAbsolutePath())) {
            return handleAddFile(target, is, name, true);
        }
    }
    
    /**
     * The zip branch is chosen by a case-insensitive suffix test, so "DATA.ZIP" is expanded too;
     * any other name is stored as a single file under that name.
     */
    private UploadedFiles handleAddFile(FSProvider target, InputStream is, String name, boolean splitExcelFilesBySheets) throws IOException, CodedException, DKUSecurityException, InterruptedException {
        UploadedFiles ret = new UploadedFiles();
        if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            // Closing the ZipInputStream also closes the caller's stream, which does not happen in
            // the single-file branch.
            try (ZipInputStream zis = new ZipInputStream(is)) {
            while (true) {
                ZipEntry ze = zis.getNextEntry();
                if (ze == null) {
                    break;
                }
                // An entry name containing "../" aborts the whole upload with an IOException;
                // entries already written by earlier iterations stay on the target.
                if (ze.getName().contains("../")) {
                    throw new IOException("Illegal ZipEntry: " + ze.getName());
                }
                // Directory entries produce no UploadedFile; only file entries are written and
                // reported.
                if (ze.isDirectory()) continue;
                if (ze.getName().contains("__MACOSX/") || ze.getName().contains(".DS_Store")) {
                    continue;
                }
                // An existing path fails the expansion part-way, leaving earlier entries in place.
                if (target.stat(ze.getName()) != null)
                    throw new IOException("File " + ze.getName() + " already exists, and would be overwritten by expansion of Zip file " + name);
                try(OutputStream fos = target.write(ze.getName())) {
                    // copyLarge stops at the end of the current entry because ZipInputStream
                    // reports end of stream at each entry boundary.
                    IOUtils.copyLarge(zis, fos);
                }
                // The stat runs after the output stream is closed, so the reported size covers the
                // fully written entry.
                FSPathOrDirectory uploaded = target.stat(ze.getName());
                ret.files.addAll(createUploadedFiles(target, ze.getName(), uploaded.path(), uploaded.getSize(), splitExcelFilesBySheets));
            }
            }
            // Set only after every entry has been handled; an empty archive gives wasArchive true
            // with an empty file list.
            ret.wasArchive = true;
        } else {
            if (target.stat(name) != null)
                throw new IOException("File " + name + " already exists and would be overwritten");
            
            try(OutputStream os = target.write(name)) {
                // In this branch the input stream is left open, so the caller still owns it.
                IOUtils.copy(is, os);
            }
            
            FSPathOrDirectory uploaded = target.stat(name);
            logger.info("Uploaded a file of size " + uploaded.getSize());
            ret.files.addAll(createUploadedFiles(target, name, uploaded.path(), uploaded.getSize(), splitExcelFilesBySheets));
        }
        return ret;
    }

    /**
     * When splitting applies, each sheet becomes its own entry: a workbook with sheets "A" and "B"
     * gives two UploadedFiles with the same path and size and different sheetName values. Any
     * failure while reading sheet names is logged at info level and falls back to a single entry
     * with a null sheetName.
     */
    private List<UploadedFile> createUploadedFiles(FSProvider target, String name, String path, long size, boolean splitExcelFilesBySheets) {
        if (splitExcelFilesBySheets && ExcelFilesAnalyzer.isExcelFileType(name)) {
            try {
                // The workbook is read back from the target after it has been written, not from
                // the upload stream, which is already consumed.
                try (InputStream excelFileInputStream = target.read(name).decompressedStream()) {
                    List<UploadedFile> result = new ArrayList<>();
                    for(String sheetName: ExcelFilesAnalyzer.listSheetNames(excelFileInputStream, null)) {
                        result.add(new UploadedFile(path, name, sheetName, size));
                    }
                    return result;
                }
            } catch (Exception e) {
                logger.info("Unable to list sheet names from file " + name + " in " + path, e);
            }
        }
        // Arrays.asList gives a fixed-size list; callers only pass it to addAll.
        return Arrays.asList(new UploadedFile(path, name, size));
    }
    
    public static class UploadedFiles {
        public List<UploadedFile> files = new ArrayList<>();
        public boolean wasArchive;
    }
    /**
     * mime and weird are computed from the file name when the object is built; sheetName is null
     * except for Excel sheet entries.
     */
    public static class UploadedFile {
        public String filename;
        public String path;
        public String sheetName;
        public long length;
        public String mime;
        public boolean weird;

        public UploadedFile(String path, String filename, long length) {
            this(path, filename, null, length);
        }

        public UploadedFile(String path, String filename, String sheetName, long length) {
            super();
            this.path = path;
            this.filename = filename;
            this.length = length;
            this.mime = filenameToMime(filename);
            this.weird = isWeird(filename);
            this.sheetName = sheetName;
        }
    }

    /**
     * Extensions are stored in lower case and compared case-sensitively, so "photo.PNG" does not
     * match "png".
     */
    static Set<String> weirdExtensions = new HashSet<String>();
    static {
        weirdExtensions.add("gif");
        weirdExtensions.add("jpg");
        weirdExtensions.add("png");
        weirdExtensions.add("zip");
        weirdExtensions.add("doc");
        weirdExtensions.add("docx");
        weirdExtensions.add("ppt");
        weirdExtensions.add("pptx");
        weirdExtensions.add("mp3");
    }

    static boolean isWeird(String filename) {
        // The extension is the last dot-separated token, since StringUtils.split drops empty
        // tokens: "a.tar.gz" gives "gz", and a name with no dot such as "mp3" is treated as its
        // own extension.
        String extension = DKUtils.lastElement(StringUtils.split(filename, "."));
        if (weirdExtensions.contains(extension))
            return true;

        // Any name that starts with README matches, whatever its extension.
        if (filename.startsWith("README")) {
            return true;
        }

        return false;
    }

    /**
     * Matching is a case-sensitive suffix test with no dot, so "DATA.CSV" falls through to
     * application/octet-stream while "mycsv" maps to text/csv, and ".tsv" also gives text/csv;
     * "xls" does not shadow "xlsx" because "x.xlsx" does not end with "xls".
     */
    static String filenameToMime(String filename) {
        if (filename.endsWith("csv"))
            return "text/csv";
        if (filename.endsWith("xls"))
            return "application/vnd.ms-excel";
        if (filename.endsWith("xlsx"))
            return "application/vnd.openxmlformats-officedocument.spreadsheetml" +
                    ".sheet";
        if (filename.endsWith("txt"))
            return "text/plain";
        if (filename.endsWith("tsv"))
            return "text/csv";
        return "application/octet-stream";
    }
    
    public List<UploadedFile> listFilesInDataset(String projectKey, String datasetName) {
        List<UploadedFile> list = new ArrayList<>();
        // The directory is created when missing, so an empty dataset lists as an empty list; the
        // result of mkdirs is not checked.
        File datasetDir = localDatasetDir(projectKey, datasetName);
        if (!datasetDir.exists())
            datasetDir.mkdirs();
        // The root prefix is empty, so paths look like "/f.csv" or "/sub/f.csv".
        listRec(datasetDir, "", list);
        return list;
    }
    
    public List<UploadedFile> listFilesInDataset(UploadedFilesDatasetHandler dh) throws IOException, CodedException, DKUSecurityException {
        List<UploadedFile> list = new ArrayList<>();
        AbstractFSDatasetHandler.FSProviderAndPath providerAndPath = dh.getProviderInternal(null);
        // An unsuccessful enumeration, or one with no paths, yields an empty list rather than an
        // error.
        FSEnumerationResult enumeration = providerAndPath.provider.enumerateRecursive("/", new FSEnumerationSettings());
        if (enumeration.isSuccessful() && enumeration.getPaths() != null) {
            for (FSPath path: enumeration.getPaths()) {
                // The name is the second element of PathUtils.splitBasename on the provider path;
                // no mime or sheet splitting happens beyond what the constructor does.
                list.add(new UploadedFile(path.path(), PathUtils.splitBasename(path.path()).second, path.getSize()));
            }
        }
        return list;
    }

    private void listRec(File folder, String curPath, List<UploadedFile> list) {
        // Depth-first: each subdirectory is walked fully before its later siblings, with the path
        // prefix growing by "/" plus the folder name at each level.
        for (File f : folder.listFiles()) {
            if (f.isDirectory()) {
                listRec(f, curPath + "/" + f.getName(), list);
            } else {
                list.add(new UploadedFile(curPath + "/" + f.getName(), f.getName(), f.length()));
            }
        }
    }

    public UploadedFiles addFileToDataset(String projectKey, String datasetName, InputStream is, String name) throws IOException, CodedException, DKUSecurityException, InterruptedException {
        File datasetDir = localDatasetDir(projectKey, datasetName);
        // Unlike removal, an add creates the dataset directory on demand; sheets are not split for
        // datasets.
        if (!datasetDir.isDirectory()) {
            datasetDir.mkdirs();
        }
        
        try (FSProvider target = LocalFSProvider.makeFSProviderOnRoot(datasetDir.getAbsolutePath())) {
            return handleAddFile(target, is, name, false);
        }
    }
    
    public UploadedFiles addFileToDataset(AuthCtx authCtx, UploadedFilesDatasetHandler dh, InputStream is, String name) throws Exception {
        // The provider is always closed in the finally block, whether the add succeeds or throws.
        AbstractFSDatasetHandler.FSProviderAndPath dhFs = dh.buildOneProvider();
        try {
            return handleAddFile(dhFs.provider, is, name, false);
        } finally {
            dhFs.provider.close();
            // Because the sync sits in finally, it runs even when the add failed; it runs after
            // the provider is closed.
            if (dhFs.provider instanceof HDFSProvider) {
                new HDFSPermissionsSynchronizer().setPermissionsOnDataset_NT(authCtx, dh.getDataset().getProjectKey(), dh.getDataset().serialize());
            }
        }
    }
    
    public void removeFileFromDataset(UploadedFilesDatasetHandler dh, String name) throws IOException, CodedException, DKUSecurityException {
        AbstractFSDatasetHandler.FSProviderAndPath dhFs = dh.buildOneProvider();
        try {
            // deleteRecursive lets the name be a directory, unlike the local
            // removeFileFromDataset, which accepts only a regular file.
            dhFs.provider.deleteRecursive(name);
        } finally {
            dhFs.provider.close();
        }
    }
    
    public void removeFileFromDataset(String projectKey, String datasetName, String name) throws IOException {
        File datasetDir = localDatasetDir(projectKey, datasetName);
        if (!datasetDir.isDirectory())
            throw ErrorContext.iaef("Dataset dir %s does not exist or is not a directory", datasetName);
        File f = DKUFileUtils.getWithin(datasetDir, name);
        // Directories are rejected here as "not found", since only regular files may be removed.
        if (!f.exists() || !f.isFile())
            throw new IOException("File " + name + " not found in dataset " + datasetName);
        DKUFileUtils.forceDelete(f);
    }
    
    public void removeFileFromUploadBox(String uploadBoxId, String name) throws IOException {
        File uploadBoxDir = uploadBoxDir(uploadBoxId);
        if (!uploadBoxDir.isDirectory()) {
            throw ErrorContext.iaef("Upload box dir %s does not exist or is not a directory", uploadBoxId);
        }
        // Unlike deleteFileFromUploadBox, a missing file here is an error.
        File f = DKUFileUtils.getWithin(uploadBoxDir, name);
        if (!f.exists() || !f.isFile()) {
            throw new IOException("File " + name + " not found in upload box " + uploadBoxId);
        }
        DKUFileUtils.forceDelete(f);
    }
    
    private static final Logger logger = Logger.getLogger("dku.datasets.upload");
}
