/*
 * Validates and saves code-agent starter code templates, the write-side counterpart of
 * AgentCodeStarterCodeTemplateReader. validateForWrite checks the payload's class, its type, a
 * non-null subtype, a non-blank title and non-null code. write then stores a metadata record and
 * the agent code as code.py. write casts without checking, so validateForWrite has to succeed
 * first.
 */
package com.daltetra.dip.enterpriseassetlibrary;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseAgentCodeStarterCodeTemplate;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseStarterCodeTemplate;
import com.daltetra.dip.transactions.fs.RelFile;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

class CodeAgentStarterCodeTemplateWriter implements StarterCodeTemplateWriter {
    @Override
    public EnterpriseStarterCodeTemplate.TemplateType getTemplateType() {
        return EnterpriseStarterCodeTemplate.TemplateType.CODE_AGENT;
    }

    @Override
    public void validateForWrite(EnterpriseStarterCodeTemplate starterCodeTemplate) throws CodedException {
        // The pattern binding lets the next checks read the agent-specific fields without a
        // separate cast.
        if (!(starterCodeTemplate instanceof EnterpriseAgentCodeStarterCodeTemplate agentCodeStarterCodeTemplate)) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_TYPE_INVALID,
                    "Invalid code agent starter code payload");
        }
        // A null subtype is rejected here. Any non-null value passes, although the reader later
        // accepts only PYTHON.
        if (starterCodeTemplate.templateType != EnterpriseStarterCodeTemplate.TemplateType.CODE_AGENT || agentCodeStarterCodeTemplate.templateSubType == null) {
            throw new CodedException(EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_TYPE_INVALID,
                    "Invalid code agent starter code type");
        }

        requireNonBlank(agentCodeStarterCodeTemplate.title, "title", "Code agent starter code");
        // Empty code passes this null check and is saved as an empty code.py.
        requireNonNull(agentCodeStarterCodeTemplate.agentCodeData, "agentCodeData", "Code agent starter code");
    }

    @Override
    public void write(RelFile starterCodeTemplateFolder, EnterpriseStarterCodeTemplate starterCodeTemplate) throws IOException {
        // Throws ClassCastException if validateForWrite was skipped and the payload is some other
        // template class.
        EnterpriseAgentCodeStarterCodeTemplate agentCodeStarterCodeTemplate = (EnterpriseAgentCodeStarterCodeTemplate) starterCodeTemplate;
        // Only the fields in Metadata reach the metadata file. templateType and templateSubType
        // are not written, since the reader takes them from the template details.
        writeMetadata(starterCodeTemplateFolder, new Metadata(
                agentCodeStarterCodeTemplate.title,
                agentCodeStarterCodeTemplate.shortDesc,
                agentCodeStarterCodeTemplate.description,
                agentCodeStarterCodeTemplate.quickTestQuery,
                agentCodeStarterCodeTemplate.supportsImageInputs,
                agentCodeStarterCodeTemplate.tags,
                agentCodeStarterCodeTemplate.creationTag,
                agentCodeStarterCodeTemplate.versionTag));
        writeContentToFile(starterCodeTemplateFolder.append("code.py"), agentCodeStarterCodeTemplate.agentCodeData);
    }

    /**
     * A private record that fixes exactly which fields are serialized into the template's
     * metadata.
     */
    private record Metadata(String title,
                            String shortDesc,
                            String description,
                            JsonObject quickTestQuery,
                            boolean supportsImageInputs,
                            List<String> tags,
                            VersionTag creationTag,
                            VersionTag versionTag) {}
}
