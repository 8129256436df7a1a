package com.daltetra.dip.enterpriseassetlibrary;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseNotebookStarterCodeTemplate;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseStarterCodeTemplate;
import com.daltetra.dip.server.enterpriseassetlibrary.EnterpriseStarterCodeTemplate.TemplateType;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.List;

/**
 * Validates and saves notebook starter code templates through the current transaction.
 * validateForWrite accepts only an EnterpriseNotebookStarterCodeTemplate whose type field is
 * NOTEBOOK and whose subtype, kind, label and notebook data are set. write relies on that check
 * having run. It normalizes the notebook cells, writes meta.json from a six-field record, then
 * writes the notebook as JSON to notebook.ipynb.
 */
class NotebookStarterCodeTemplateWriter implements StarterCodeTemplateWriter {
    @Override
    public TemplateType getTemplateType() {
        return TemplateType.NOTEBOOK;
    }

    @Override
    public void validateForWrite(EnterpriseStarterCodeTemplate template) throws CodedException {
        // The runtime class decides acceptance; any other class, or null, falls through to the
        // payload error below.
        if (template instanceof EnterpriseNotebookStarterCodeTemplate notebookTemplate) {
            // The templateType field is checked separately because it can disagree with the
            // runtime class.
            if (template.templateType != TemplateType.NOTEBOOK) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_TYPE_INVALID,
                        "Invalid notebook starter code template type");
            }
            if (notebookTemplate.templateSubType == null) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_TYPE_INVALID,
                        "Invalid notebook starter code template subtype");
            }
            if (notebookTemplate.templateKind == null) {
                throw new CodedException(
                        EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_TYPE_INVALID,
                        "Invalid notebook starter code template kind");
            }
            // The label must contain non-whitespace text, while notebookData only has to be
            // present; both failures report ERR_METADATA_FIELD_MISSING.
            requireNonBlank(notebookTemplate.label, "label", "Notebook starter code template");
            requireNonNull(notebookTemplate.notebookData, "notebookData", "Notebook starter code template");
            return;
        }
        throw new CodedException(
                EnterpriseAssetLibraryCodes.ERR_ENTERPRISE_ASSET_TYPE_INVALID,
                "Invalid notebook starter code template payload");
    }

    @Override
    public void write(
            RelFile starterCodeTemplateFolder,
            EnterpriseStarterCodeTemplate template
    ) throws IOException, CodedException {
        // Unchecked cast: any other template class throws ClassCastException here, so callers must
        // run validateForWrite first.
        EnterpriseNotebookStarterCodeTemplate notebookTemplate = (EnterpriseNotebookStarterCodeTemplate) template;
        // Called for its effect on notebookData before serialization, mirroring the reader's
        // normalization.
        JupyterUtils.normalizeNotebookCellsForStorage(notebookTemplate.notebookData);
        // meta.json receives only these six fields; subtype and kind are not written here, and the
        // reader takes them from the details object.
        writeMetadata(
                starterCodeTemplateFolder,
                new Metadata(
                        notebookTemplate.label,
                        notebookTemplate.title,
                        notebookTemplate.shortDesc,
                        notebookTemplate.tags,
                        notebookTemplate.creationTag,
                        notebookTemplate.versionTag));
        // Written pretty-printed with nulls kept, to the same file name the reader loads.
        TransactionContext.retrieveWrite().writeStringUTF8(
                starterCodeTemplateFolder.append("notebook.ipynb"),
                JSON.forFilePrettyWithNulls(notebookTemplate.notebookData));
    }

    /**
     * Gives meta.json a fixed shape that is independent of the template class's other fields.
     */
    private record Metadata(
            String label,
            String title,
            String shortDesc,
            List<String> tags,
            VersionTag creationTag,
            VersionTag versionTag
    ) {}
}
