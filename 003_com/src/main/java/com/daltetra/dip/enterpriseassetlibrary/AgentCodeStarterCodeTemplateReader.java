/*
 * Loads a code-agent starter code template from its folder in the asset library filesystem. The
 * declared type and subtype are checked before anything is read: the type must be CODE_AGENT and
 * the subtype must be PYTHON. The DAO then maps the meta file onto an
 * EnterpriseAgentCodeStarterCodeTemplate, and the subtype and the contents of code.py are filled
 * in on top of it.
 */
package com.daltetra.dip.enterpriseassetlibrary;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAgentCodeStarterCodeTemplate;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseStarterCodeTemplate;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;

import java.io.IOException;

class AgentCodeStarterCodeTemplateReader implements StarterCodeTemplateReader {
    /**
     * This must match the file name that CodeAgentStarterCodeTemplateWriter.write produces.
     */
    private final static String PYTHON_CONTENT_FILE_NAME = "code.py";

    @Override
    public EnterpriseStarterCodeTemplate read(String starterCodeTemplateId,
                                              EnterpriseStarterCodeTemplate.EnterpriseStarterCodeTemplateDetails starterCodeTemplateDetails,
                                              ReadOnlyFS fileSystem,
                                              RelFile starterCodeTemplateFolder,
                                              RelFile starterCodeTemplateMetaFile) throws IOException, CodedException {
        // A template of the wrong kind fails here with ERR_ENTERPRISE_ASSET_TYPE_INVALID before
        // any file is opened.
        checkType(starterCodeTemplateId, starterCodeTemplateDetails);
        EnterpriseAgentCodeStarterCodeTemplate agentCodeStarterCodeTemplate =
                FilesBasedEnterpriseAssetLibraryDAO.readStarterCodeTemplateFile(starterCodeTemplateId,
                        starterCodeTemplateDetails,
                        fileSystem,
                        starterCodeTemplateMetaFile,
                        EnterpriseAgentCodeStarterCodeTemplate.class);
        // The subtype is taken from the details rather than from the meta file. checkType has
        // already ensured it is PYTHON.
        agentCodeStarterCodeTemplate.templateSubType =
                EnterpriseAgentCodeStarterCodeTemplate.TemplateSubType.fromString(starterCodeTemplateDetails.subtype());
        // code.py is required: the template cannot be loaded without it.
        agentCodeStarterCodeTemplate.agentCodeData =
                readRequiredContent(fileSystem,
                        starterCodeTemplateFolder,
                        PYTHON_CONTENT_FILE_NAME);
        return agentCodeStarterCodeTemplate;
    }

    private static void checkType(String starterCodeTemplateId,
                                  EnterpriseStarterCodeTemplate.EnterpriseStarterCodeTemplateDetails starterCodeTemplateDetails) throws CodedException {
        if (starterCodeTemplateDetails.type() != EnterpriseStarterCodeTemplate.TemplateType.CODE_AGENT) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_TYPE_INVALID,
                    "Invalid template type for agent code starter code template with id " + starterCodeTemplateId);
        }
        // fromString is given the raw subtype string; anything that does not resolve to PYTHON is
        // rejected with the same error code as a wrong type.
        if (EnterpriseAgentCodeStarterCodeTemplate.TemplateSubType.fromString(starterCodeTemplateDetails.subtype()) !=
                EnterpriseAgentCodeStarterCodeTemplate.TemplateSubType.PYTHON) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_TYPE_INVALID,
                    "Invalid template subtype for agent code starter code template with id " + starterCodeTemplateId);
        }
    }
}
