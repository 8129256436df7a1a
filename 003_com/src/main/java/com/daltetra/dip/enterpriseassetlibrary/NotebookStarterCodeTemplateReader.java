/*
 * Loads one notebook-type starter code template from a read-only file system into an
 * EnterpriseNotebookStarterCodeTemplate. read first validates the type, subtype and kind carried
 * by the details. It then has FilesBasedEnterpriseAssetLibraryDAO parse the meta file into the
 * notebook class, copies subtype and kind from the details, and fixes the source. Finally it loads
 * and normalizes notebook.ipynb from the template folder. Validation problems raise
 * ERR_ENTERPRISE_ASSET_TYPE_INVALID and notebook file problems raise ERR_METADATA_FILE_INVALID.
 */
package com.daltetra.dip.enterpriseassetlibrary;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseNotebookStarterCodeTemplate;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseNotebookStarterCodeTemplate.TemplateKind;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseNotebookStarterCodeTemplate.TemplateSource;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseNotebookStarterCodeTemplate.TemplateSubType;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseStarterCodeTemplate;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseStarterCodeTemplate.EnterpriseStarterCodeTemplateDetails;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

class NotebookStarterCodeTemplateReader implements StarterCodeTemplateReader {
    @Override
    public EnterpriseStarterCodeTemplate read(
            String starterCodeTemplateId,
            EnterpriseStarterCodeTemplateDetails starterCodeTemplateDetails,
            ReadOnlyFS fileSystem,
            RelFile starterCodeTemplateFolder,
            RelFile starterCodeTemplateMetaFile
    ) throws IOException, CodedException {
        // Runs before any file access, so a mismatched or unknown type is rejected without reading
        // the meta file or the notebook.
        checkType(starterCodeTemplateId, starterCodeTemplateDetails);

        EnterpriseNotebookStarterCodeTemplate notebookStarterCodeTemplate = FilesBasedEnterpriseAssetLibraryDAO.readStarterCodeTemplateFile(
                starterCodeTemplateId,
                starterCodeTemplateDetails,
                fileSystem,
                starterCodeTemplateMetaFile,
                EnterpriseNotebookStarterCodeTemplate.class);
        // checkType has already shown that both fromString calls return non-null, so these fields
        // are set here; they come from the details regardless of the parsed meta file.
        notebookStarterCodeTemplate.templateSubType = TemplateSubType.fromString(starterCodeTemplateDetails.subtype());
        notebookStarterCodeTemplate.templateKind = TemplateKind.fromString(starterCodeTemplateDetails.templateKind());
        // Set rather than read, so every template loaded by this reader reports the enterprise
        // asset library as its source.
        notebookStarterCodeTemplate.templateSource = TemplateSource.ENTERPRISE_ASSET_LIBRARY;
        // Done last, so notebook content is read only after the metadata parse has succeeded.
        notebookStarterCodeTemplate.notebookData = readJupyterNotebook(fileSystem, starterCodeTemplateFolder);
        return notebookStarterCodeTemplate;
    }

    /**
     * Checks type, then subtype, then kind, stopping at the first failure; each throws
     * ERR_ENTERPRISE_ASSET_TYPE_INVALID with the id in the message. For example, details of type
     * WEB_APP fail on the first check even when the subtype is valid.
     */
    private static void checkType(
            String starterCodeTemplateId,
            EnterpriseStarterCodeTemplateDetails starterCodeTemplateDetails
    ) throws CodedException {
        if (starterCodeTemplateDetails.type() != EnterpriseStarterCodeTemplate.TemplateType.NOTEBOOK) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_TYPE_INVALID,
                    "Invalid template type for notebook starter code template with id " + starterCodeTemplateId);
        }

        if (EnterpriseNotebookStarterCodeTemplate.TemplateSubType.fromString(
                starterCodeTemplateDetails.subtype()
        ) == null) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_TYPE_INVALID,
                    "Invalid template subtype for notebook starter code with id " + starterCodeTemplateId);
        }

        if (EnterpriseNotebookStarterCodeTemplate.TemplateKind.fromString(
                starterCodeTemplateDetails.templateKind()
        ) == null) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_TYPE_INVALID,
                    "Invalid template kind for notebook starter code with id " + starterCodeTemplateId);
        }
    }

    /**
     * Reads the fixed file name notebook.ipynb, the same name the notebook writer produces.
     */
    private JupyterUtils.NotebookSafeForWritingNew readJupyterNotebook(
            ReadOnlyFS fileSystem,
            RelFile starterCodeTemplateFolder
    ) throws IOException, CodedException {
        RelFile templateFile = starterCodeTemplateFolder.append("notebook.ipynb");
        logger.info("Reading notebook template from " + templateFile);

        // Throws ERR_METADATA_FILE_INVALID if the file is absent, before any parsing.
        String rawNotebook = readRequiredContent(
                fileSystem,
                starterCodeTemplateFolder,
                "notebook.ipynb");

        JupyterUtils.NotebookSafeForWritingNew nsf = JSON.parse(
                rawNotebook,
                JupyterUtils.NotebookSafeForWritingNew.class);
        // A null parse result becomes a coded error naming the full path instead of reaching the
        // caller as null.
        if (nsf == null) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_METADATA_FILE_INVALID,
                    "Failed to parse notebook starter code template file " + templateFile.getFullPath());
        }

        // Passes through the same normalization the writer applies before saving, so loaded and
        // stored notebooks match.
        JupyterUtils.normalizeNotebookCellsForStorage(nsf);
        return nsf;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.enterpriseassetlibrary.dao");
}
