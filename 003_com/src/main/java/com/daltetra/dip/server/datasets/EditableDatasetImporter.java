/*
 * Fills an inline (editable) dataset from the source chosen by the import config: nothing, another
 * dataset, or the files in an upload box. import_NT asserts that no transaction is attached,
 * builds the target handler, dispatches on the source type, and after the handler is closed clears
 * the target's cache and status. The dataset and file paths both end in importContent_NT. It works
 * out the schema, streams any existing rows and then the source rows through an
 * EditableDatasetProcessorOutput that caps the row count, and finally closes that output and saves
 * the dataset inside one write transaction. Every helper opens and closes its own short
 * transactions.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.EditableDatasetConfig;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.fs.FilesystemDatasetConfig;
import com.daltetra.dip.datasets.inline.InlineDatasetConfig;
import com.daltetra.dip.datasets.inline.InlineDatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Imports content into an editable dataset
 */
public class EditableDatasetImporter {

	/**
	 * These services are filled in by the SpringUtils autowire call at the end of the constructor,
	 * so they are null until the constructor returns.
	 */
	@Autowired
	private DatasetSaveService saveService;

	@Autowired
	private DatasetAccessService accessService;

	@Autowired
	private ProjectsService projectsService;

	@Autowired
	private TransactionService transactionService;

	@Autowired
	private DatasetDeletionService datasetDeletionService;

	private final AuthCtx authCtx;
	private final String contextProjectKey;
	private final InlineDatasetConfig config;
	private final String formatType;
	private final FormatParams formatParams;
	/**
	 * When true, initMetadata is called inside the final write transaction before the dataset is
	 * saved.
	 */
	private final boolean postDatasetCreation;

	/**
	 * The row cap counts every row written, so in append mode the existing rows count toward it
	 * too.
	 */
	private static final int MAX_NUMBER_OF_ROWS = 100 * 1000;
	private static final int MAX_NUMBER_OF_COLS = 1000;
	/**
	 * The limit is 5,242,880 bytes. It is compared against the upload directory size plus, in
	 * append mode, the existing data file size.
	 */
	private static final int MAX_IMPORTED_FILE_SIZE = 5 * 1024 * 1024;


	public EditableDatasetImporter(AuthCtx authCtx, String contextProjectKey, InlineDatasetConfig config, String formatType, FormatParams formatParams, boolean postDatasetCreation) {
		this.authCtx = authCtx;
		this.contextProjectKey = contextProjectKey;
		this.config = config;
		this.formatType = formatType;
		this.formatParams = formatParams;
		this.postDatasetCreation = postDatasetCreation;

		// Autowiring runs last, after the final fields are set.
		SpringUtils.getInstance().autowire(this);
	}

	public void import_NT(Dataset target) throws Exception {
		// Throws if the caller already holds a transaction, because the helpers begin and commit
		// their own.
		TransactionContext.assertNoAttachedTransaction();

		try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, target)) {
			// Only inline handlers are accepted; the pattern binds idh for the switch below.
			if (!(dh instanceof InlineDatasetHandler idh)) throw ErrorContext.iaef("Wrong dataset handler type, expected %s but got %s", InlineDatasetHandler.class.getSimpleName(), dh.getClass().getSimpleName());
			InlineDatasetConfig.ImportSourceType type = config.importSourceType;
			switch (type) {
			case NONE: importEmpty_NT(idh); break;
			case DATASET: importFromDataset_NT(idh); break;
			case FILE: importFromFile_NT(idh); break;
			default: throw ErrorContext.iaef("Unsupported import source type %s", type);
			}
		}

		// Runs after try-with-resources has closed the handler, so it sees the committed import.
		datasetDeletionService.clearCacheAndStatus_NT(target);
	}

	private void importEmpty_NT(InlineDatasetHandler targetDh) throws Exception {
		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			// For a newly created dataset the metadata is initialised before the data is cleared
			// and the empty state is saved.
			if (postDatasetCreation) targetDh.initMetadata(); 
			targetDh.clearAllData();
			Dataset target = targetDh.getDataset();
			// Unlike importContent_NT, this path saves without events and keeps the version tag
			// unchanged.
			saveService.saveWithoutEvents(target.getProjectKey(), target.getName(), target.serialize(), authCtx);
			t.commit(String.format("Saved empty content for dataset %s", target.getFullName())); 
		}
	}

	private void importFromDataset_NT(InlineDatasetHandler targetDh) throws Exception {
		// The smart name is resolved relative to the context project, so it may point at a dataset
		// in another project.
		DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(contextProjectKey, config.importDatasetSmartName);
		Dataset source;
		try (Transaction t = transactionService.beginRead()) {
			// Access is checked before the source is loaded. The read transaction ends before
			// importContent_NT runs, which opens its own transactions.
			projectsService.failIfNoDatasetReadUseAccess(authCtx, loc, contextProjectKey);
			source = accessService.getMandatory(loc);
		}
		importContent_NT(source, targetDh);
	}

	private void importFromFile_NT(InlineDatasetHandler targetDh) throws Exception {
		File inputDir = FileUploadService.uploadBoxDir(config.uploadBoxId);
		try {
			// Measures the whole upload directory. In append mode the current data file is added,
			// so a 3 MiB upload onto a 2.5 MiB dataset totals 5.5 MiB and is rejected.
			long size = FileUtils.sizeOf(inputDir);
			if (config.importMode == InlineDatasetConfig.ImportMode.APPEND) size += targetDh.getDataFileSize();
			if (size > MAX_IMPORTED_FILE_SIZE)
				throw ErrorContext.iaef("Editable datasets file size should not be more than %d.", MAX_IMPORTED_FILE_SIZE);
			
			// Wraps the upload directory in an in-memory Filesystem dataset, so the generic pusher
			// can read the files with the requested format type and parameters.
			FilesystemDatasetConfig fakeConfig = new FilesystemDatasetConfig(null, inputDir.getAbsolutePath());
			Dataset fakeSource = new Dataset();
			fakeSource.setFullName("fake.fake");
			fakeSource.setType("Filesystem");
			fakeSource.setParams(fakeConfig);
			fakeSource.setFormatType(formatType);
			fakeSource.setFormatParams(formatParams);
			
			Dataset target = targetDh.getDataset();
			// The files are read with the target's current schema. In overwrite mode
			// importContent_NT then keeps that same schema.
			fakeSource.setSchema(target.getSchema());
			importContent_NT(fakeSource, targetDh);
		} finally {
			// The upload directory is deleted whether the import succeeds or throws.
			if (inputDir.exists()) DKUFileUtils.forceDelete(inputDir);
		}
	}

	private void importContent_NT(Dataset source, InlineDatasetHandler targetDh) throws Exception {
		Dataset target = targetDh.getDataset();
		// Append mode merges the target and source schemas; any other mode takes the source schema
		// alone.
		Schema schema = config.importMode == InlineDatasetConfig.ImportMode.APPEND ? SchemaUtils.union(target.getSchema(), source.getSchema()) : source.getSchema();
		// The column limit is checked before the general schema validation.
		if (schema.columns.size() > MAX_NUMBER_OF_COLS)
			throw ErrorContext.iaef("Editable datasets should not have more than %d columns.", MAX_NUMBER_OF_COLS);
		SchemaUtils.checkSchema(schema);
		// The schema is set before the output is built, because the output writes each row
		// according to its dataset's schema columns.
		target.setSchema(schema);
		// The output writes in overwrite mode, so appending works by pushing the existing rows
		// again before the source rows.
		EditableDatasetProcessorOutput targetOutput = new EditableDatasetProcessorOutput(targetDh, MAX_NUMBER_OF_ROWS);


		if (config.importMode == InlineDatasetConfig.ImportMode.APPEND) {
			// With change tracking on, the stored change flags are loaded and passed along, so
			// each existing row keeps its flags. The read transaction stays open for the whole
			// push.
			if (target.getParamsAs(EditableDatasetConfig.class).keepTrackOfChanges()) {
				try (Transaction t = transactionService.beginRead()) {
					MemTable existingChanges = targetDh.getChangesAsMemTable();
					pushContent(target, existingChanges, targetOutput);
				}
			} else {
				pushContent(target, null, targetOutput);
			}
		}
		// Source rows get no change table, so when tracking is on every column of each imported
		// row is flagged false.
		pushContent(source, null, targetOutput);
		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			if (postDatasetCreation) targetDh.initMetadata(); 

			SerializedDataset sds = target.serialize();
			// The version tag is incremented with the current user's identifier before saving.
			sds.versionTag = VersionTag.increment(sds.versionTag, authCtx.getIdentifier());
			// The writers are finished inside the write transaction, before the dataset is saved;
			// when tracking is off this also clears the stored changes.
			targetOutput.lastRowEmitted();
			saveService.save(target.getProjectKey(), target.getName(), sds, authCtx);
			t.commit(String.format("Imported content to editable dataset %s", target.getFullName()));
		}
	}

	private void pushContent(Dataset source, @Nullable MemTable sourceChanges, EditableDatasetProcessorOutput targetOutput) throws Exception {
		// Sets the change table for this pass and resets the output's per-pass row index.
		targetOutput.importChangesFrom(sourceChanges);
		// Reads the source and emits its rows into the output, built with the output's own column
		// and row factories.
		boolean success = UniversalSingleThreadPusher.push(authCtx, source, targetOutput, targetOutput.cf, targetOutput.rf);
		// A false result from the pusher is treated as a truncated load and aborts the import
		// before anything is saved.
		if (!success) {
			throw new RuntimeException("Load to editable dataset not finished: dataset truncated!");
		}
	}

}
