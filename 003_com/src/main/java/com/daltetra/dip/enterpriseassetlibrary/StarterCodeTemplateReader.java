/*
 * Contract for turning a stored starter code template folder and its meta file into a template
 * object. It also provides a shared helper for mandatory content files, which the notebook reader
 * calls to load a file that must exist.
 */
package com.daltetra.dip.enterpriseassetlibrary;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseStarterCodeTemplate;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseStarterCodeTemplate.EnterpriseStarterCodeTemplateDetails;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;

import java.io.IOException;

interface StarterCodeTemplateReader {
    EnterpriseStarterCodeTemplate read(
            String starterCodeTemplateId,
            EnterpriseStarterCodeTemplateDetails starterCodeTemplateDetails,
            ReadOnlyFS fileSystem,
            RelFile starterCodeTemplateFolder,
            RelFile starterCodeTemplateMetaFile
    ) throws IOException, CodedException;

    /**
     * Resolves fileName inside the folder. If it is not a regular file, throws
     * ERR_METADATA_FILE_INVALID naming the file and folder path; otherwise returns its UTF-8 text.
     */
    default String readRequiredContent(
            ReadOnlyFS fileSystem,
            RelFile starterCodeTemplateFolder,
            String fileName
    ) throws IOException, CodedException {
        RelFile contentFile = starterCodeTemplateFolder.append(fileName);
        if (!fileSystem.isFile(contentFile)) {
            throw new CodedException(
                    EnterpriseAssetLibraryCodes.ERR_METADATA_FILE_INVALID,
                    "Missing required starter code file " + fileName + " in " + starterCodeTemplateFolder.getFullPath());
        }
        return fileSystem.readStringUTF8(contentFile);
    }
}
