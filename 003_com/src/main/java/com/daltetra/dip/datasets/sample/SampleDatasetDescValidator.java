/*
 * Checks a sample dataset descriptor and the files around it, collecting fatal errors and warnings
 * into the inherited messages rather than throwing. validate runs the steps in a fixed order:
 * metadata, logo, versions, data folders, then the schema of each version. Version and data folder
 * failures return early because the later steps build file names from the version list.
 * validateVersions also adds the default "" version to an empty list, so the steps after it always
 * see at least one version.
 */
package com.daltetra.dip.datasets.sample;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.custom.PluginComponentDescValidator;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.meanings.MeaningsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class SampleDatasetDescValidator extends PluginComponentDescValidator {
    private final SampleDatasetDesc desc;
    private final File resourceFolder;
    private final File componentFolder;
    private final TransactionService transactionService;

    public SampleDatasetDescValidator(String componentId, SampleDatasetDesc desc, File resourceFolder, File componentFolder, TransactionService transactionService) {
        super(componentId);
        this.desc = desc;
        this.resourceFolder = resourceFolder;
        this.componentFolder = componentFolder;
        this.transactionService = transactionService;
    }

    @Override
    public InfoMessage.InfoMessages validate() {
        genericValidateMeta(desc.meta);
        validateLogo();
        // Stops here when a version name is invalid or the active version is missing from the
        // list, since folder and config names are derived from each version.
        if (!validateVersions()) {
            return messages; // Version errors are blocking
        }
        if (!validateDataFolders()) {
            return messages; // Data folder errors are blocking
        }
        validateConfigs();
        return messages;
    }

    private static String invalidExtensionMessage(String logo) {
        // Example: "logo.bmp" gives ".bmp" in the message; "logo" has no dot and gets the
        // missing-extension message.
        int index = logo.lastIndexOf('.');
        return index == -1 ? String.format("Logo file (\"%s\") does not have a file extension.", logo)
            : String.format("Logo file extension (\"%s\") is not supported.", logo.substring(index));
    }

    private void validateLogo() {
        String logo = desc.meta.getLogo();
        // A missing logo is allowed and produces no message.
        if (logo == null) { return; }

        boolean extensionIsValid = SampleDatasetMetaDataLogo.logoFileExtensionIsValid(logo);
        boolean filenameIsValid = SampleDatasetMetaDataLogo.logoFilenameIsValid(logo);

        // Report all errors to help users fix all potential issues at once
        if (!extensionIsValid) {
            // A bad extension is fatal, while a bad filename is only a warning.
            withFatal(invalidExtensionMessage(logo));
        }
        if (!filenameIsValid) {
            withWarning(String.format("Logo filename \"%s\" contains unsupported characters.", logo));
        }
        // The file on disk is only looked up when both name checks pass, and its size is only
        // checked once the file is known to exist.
        if (extensionIsValid && filenameIsValid) {
            File logoFile = DKUFileUtils.getWithin(resourceFolder, logo);
            if (!SampleDatasetMetaDataLogo.logoFileExists(logoFile, logo)) {
                withWarning(String.format("Logo file \"resource/%s\" does not exist.", logo));
            } else if (!SampleDatasetMetaDataLogo.logoFileSizeIsValid(logoFile)) {
                withWarning(String.format("Logo file \"resource/%s\" exceeds %dMb.", logo, SampleDatasetMetaDataLogo.SIZE_LIMIT_IN_MB));
            }
        }
    }

    private void validateColumns(@Nullable List<SchemaColumn> columns, String fileName) {
        // Stays null when the meanings cannot be listed, which later turns the meaning check into
        // a single warning.
        Set<String> meaningsSet = null;
        // Meanings are read inside a read transaction that try-with-resources closes even if
        // listing fails.
        try (Transaction t = transactionService.beginRead()) {
            meaningsSet = SpringUtils.getBean(MeaningsService.class).listAll().labelsMap.keySet();
        } catch (IOException e) {
            logger.warn("Could not list meanings");
        }

        // Each rule below adds its own messages, so one bad schema can produce several fatals; the
        // blank-name rule uses findAny and reports once per file, and for columns named [a, b, a]
        // the duplicate rule counts a twice and reports "a" once.
        if (columns != null && !columns.isEmpty()) {
            // Ensure column names are not blank
            columns.stream().filter(col -> StringUtils.isBlank(col.getName())).findAny()
                .ifPresent(col -> withFatal(String.format("[%s] One or several columns are either unset or empty", fileName)));
            // Ensure columns are not duplicated
            columns.stream().map(SchemaColumn::getName)
                .filter(Objects::nonNull) // Note that we reported it above as a fatal error
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting())).entrySet().stream()
                .filter(m -> m.getValue() > 1)
                .map(Map.Entry::getKey)
                .forEach(colName -> withFatal(String.format("[%s] Column name is duplicated: \"%s\"", fileName, colName)));
            // Check each column type is set
            columns.stream()
                .filter(col -> col.getTypeString() == null)
                .forEach(col -> withFatal(String.format("[%s] Type is not set for column: \"%s\"", fileName, col.getName())));
            // Check each type is known
            columns.stream()
                .filter(col -> col.getTypeString() != null)
                .filter(col -> !Type.exists(col.getTypeString()))
                .forEach(col -> withFatal(String.format("[%s] Type \"%s\" is unknown for column: \"%s\"", fileName, col.getTypeString(), col.getName())));
            // Check each meaning is known
            if (meaningsSet == null) { 
                withWarning("Could not fetch the list of meanings"); 
            } else {
                // Copied into a final local so the lambdas below can capture it, because
                // meaningsSet is reassigned in the try block.
                final Set<String> finalMeaningsSet = meaningsSet;
                // Unknown meanings are warnings, not fatal; columns without a meaning are skipped.
                columns.stream()
                    .filter(col -> col.getMeaning() != null)
                    .filter(col -> !finalMeaningsSet.contains(col.getMeaning()))
                    .forEach(col -> withWarning(String.format("[%s] Meaning \"%s\" is unknown for column: \"%s\"", fileName, col.getMeaning(), col.getName())));
            }
        } else { // columns is null, or empty
            withFatal(String.format("[%s] Field columns is not set or empty", fileName));
        }
    }

    private boolean validateVersions(){
        // Only invalid names and a missing active version make this false; duplicated versions are
        // reported as fatal but validation still goes on.
        boolean validated = true;
        if(desc.meta.versions.isEmpty()){
            // This changes the descriptor itself, so the later steps and any later reader of desc
            // see the default version.
            desc.meta.versions.add(""); // There must always be at least the default version
        }

        // Ensure version names only contain supported characters
        List<String> invalidVersions = desc.meta.versions.stream().filter(version -> !isVersionNameValid(version)).toList();
        // All invalid names are listed together in one message, printed in list form such as
        // [v1.0, null].
        if(!invalidVersions.isEmpty()){
            withFatal(String.format("Version \"%s\" contains unsupported characters or is null. Versions should only contain alphanumeric characters or hyphens.", invalidVersions));
            return false;
        }

        // Ensure versions are not duplicated
        desc.meta.versions.stream()
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting())).entrySet().stream()
                .filter(m -> m.getValue() > 1)
                .map(Map.Entry::getKey)
                .forEach(colName -> withFatal(String.format("Version is duplicated: \"%s\"", colName)));

        // With the default activeVersion of "" and no versions declared, this passes because ""
        // was added above.
        if(!desc.meta.versions.contains(desc.meta.activeVersion)){
            withFatal(String.format("Active version \"%s\" has not been found in the list of versions \"%s\".",
                desc.meta.activeVersion, desc.meta.versions));
            validated = false;
        }
        return validated;
    }

    private boolean validateDataFolders(){
        // Check that the data folder of every version exists
        if(desc.meta.versions.isEmpty()){
            // Checks the folder of the default version "", the same version validateVersions adds
            // when the list starts empty.
            return checkDataFolder("");
        }
        else{
            boolean validated = true;
            for(String version: desc.meta.versions){
                // checkDataFolder is called first so the && does not short-circuit: every
                // version's folder is checked and reported even after one fails.
                validated = checkDataFolder(version) && validated;
            }
            return validated;
        }
    }

    private boolean checkDataFolder(String version){
        // The folder name comes from the version through SampleDatasetsService, and getWithin
        // resolves it under the component folder.
        File dataFile = DKUFileUtils.getWithin(componentFolder, SampleDatasetsService.getDataFolderName(version));
        if(!dataFile.exists()){
            withFatal(String.format("Data folder \"%s\" has not been found.", dataFile.getName()));
            return false;
        }else if(!dataFile.isDirectory()){
            withFatal(String.format("Data folder \"%s\" must be a directory.", dataFile.getName()));
            return false;
        }
        return true;
    }


    private boolean isVersionNameValid(@Nullable String version){
        // The * allows the empty string, so the default version "" is valid; for example "v2-beta"
        // matches but "v2.0" does not.
        Pattern filenamePattern = Pattern.compile("^[a-zA-Z0-9-]*$");
        return version != null && filenamePattern.matcher(version).matches();
    }

    private void validateConfigs() {
        // Because validateVersions has made versions non-empty, the legacy dataset.json schema is
        // only checked when some version lacks a config file.
        boolean mustValidateDescColumns = desc.meta.versions.isEmpty();
        for(String version: desc.meta.versions){
            File configFile = DKUFileUtils.getWithin(componentFolder, SampleDatasetsService.getConfigFileName(version));
            if(!configFile.exists()){
                // Have to fallback on the schema from the dataset.json
                mustValidateDescColumns = true;
                continue;
            }
            try {
                SampleDatasetConfig config = JSON.parseFile(configFile, SampleDatasetConfig.class);
                validateColumns(config.columns, configFile.getName());
            } catch (IOException e){
                // A parse or read failure is fatal for that version, but the loop goes on to the
                // other versions.
                withFatal(String.format("Config file \"%s\" could not be read.", configFile.getName()));
            }
        }
        if(mustValidateDescColumns){
            // Runs once even if several versions lack a config file, so their shared fallback
            // schema is reported a single time.
            validateColumns(desc.columns, "dataset.json");
        }
    }

    /**
     * Used only when listing meanings fails.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.resourcefile");
}
