/*
 * Loads an S3 dataset into a Databricks table. setCompatible is a static pre-check that the input
 * is S3-equivalent, the output uses the Databricks meta, and a copy mode can be derived from the
 * input. run opens both dataset handlers and then works on one connection: it prepares the output
 * table, runs the pre-write statements, the copy, and the post-write statements, in that order.
 * getCredentials builds the SQL credential clause for the copy. It prefers a storage credential
 * mapped to the bucket on the Databricks connection and otherwise inlines temporary S3 keys.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.DatabricksConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.S3DatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class S3ToDatabricks extends CloudToDatabricks<S3DatasetHandler> {

	@Autowired private PasswordEncryptionService symetricCryptoService;

	 /**
	  * Status starts selectable, and each failed check marks it non-selectable and returns, so
	  * only the first failure is reported. getCopyMode is called only for the exception it may
	  * throw; its result is discarded.
	  */
	 public static void setCompatible(Dataset inputDS, Dataset outputDS, RecipeEngineStatus status) throws IOException, DKUSecurityException {
	        DatasetHandler.DatasetMeta<?,?> outputMeta = DatasetHandlerFactory.getMeta(outputDS);
	        status.isSelectable = true;
	        if (!new FastPathDatasetTypeStraightener().isEquivalentTo(inputDS, "S3")) {
	            status.markAsNonSelectable("Input dataset is not in S3", RecipeEngineStatus.WarningLevel.ERROR);
	            return;
	        }
	        if (outputMeta != BuiltinSQLDatasets.DATABRICKS_META) {
	            status.markAsNonSelectable("Output dataset is not in Databricks", RecipeEngineStatus.WarningLevel.ERROR);
	            return;
	        }
	        try {
	            getCopyMode(inputDS);
	        } catch (CloudBlobSupport.CloudBlobToSQLImpossibleException e) {
	            status.markAsNonSelectable(e.getMessage(), RecipeEngineStatus.WarningLevel.ERROR);
	        }
	    }

	@Override
	void setUpCredentials(S3DatasetHandler blobHandler, SQLConnectionProvider.SQLConnectionData connData, Statement stmt) throws SQLException {
		// Nothing to do
	}

	@Override
	String getRoot(S3DatasetHandler blobHandler) throws CodedException, IOException, DKUSecurityException {
		return blobHandler.getInformationalRootPath();
	}

	/**
	 * All three values must be non-blank, whitespace-only counting as blank. The first missing
	 * one, checked in the order shown, raises a DKUSecurityException.
	 */
	private void validateCredentials(EC2Connection.S3FastPathCredentials credentials) throws DKUSecurityException {
		if(StringUtils.isBlank(credentials.getAccessKey())) {
			throw new DKUSecurityException("No access key provided, authentication is not supported");
		}
		if(StringUtils.isBlank(credentials.getSecretKey())) {
			throw new DKUSecurityException("No secret key provided, authentication is not supported");
		}
		if(StringUtils.isBlank(credentials.getSessionToken())) {
			throw new DKUSecurityException("No session token provided, authentication is not supported");
		}
	}

	@Override
	DisplayableSQLChunk getCredentials(S3DatasetHandler blobDShandler, SQLConnectionProvider.SQLConnectionData connData) throws DKUSecurityException, IOException {
		EC2Connection ec2 = blobDShandler.getConnection();
		String bucket = blobDShandler.getBucket();
		// The bucket's mapping selects one of three cases: null means no mapping, blank means no
		// clause at all, and any other value is a named credential.
		String storageCredential = ((DatabricksConnection)connData.getConnection()).params.getStorageCredentials(bucket);
		if(storageCredential == null) {
			// With no mapping, temporary S3 keys from the EC2 connection are inlined into the
			// clause. The second string masks them as *** for display.
			EC2Connection.S3FastPathCredentials s3Credentials = ec2.getS3CredentialsForFastPath(authCtx);
			validateCredentials(s3Credentials);
			return new DisplayableSQLChunk(
					String.format("WITH ( CREDENTIALS ( %s ) )", s3Credentials.getCredentialStringForDatabricks()),
					"WITH ( CREDENTIALS ( *** ) )"
					);
		}
		if(StringUtils.isBlank(storageCredential)) {
			return new DisplayableSQLChunk("");
		}
		// A mapping of my_cred, for example, yields WITH ( CREDENTIAL `my_cred` ).
		return new DisplayableSQLChunk(
				String.format("WITH ( CREDENTIAL `%s` )", storageCredential)
				);
	}

	@Override
	public void run() throws Exception {
		// Both handlers are closed on exit whether or not the copy succeeds. The input handler is
		// resolved through the straightener and then cast to S3DatasetHandler.
		try(AbstractSQLTableDatasetHandler vti = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(authCtx, outputDS);
			S3DatasetHandler sdh = (S3DatasetHandler) 
					new FastPathDatasetTypeStraightener().getDatasetHandler(authCtx, inputDS))
		{
			SQLConnectionProvider.SQLConnectionData connData = vti.getConnectionData();
			SQLUtils.SQLTable outputTable = vti.getResolvedTable();
			CloudBlobSupport.CopyMode copyMode = getCopyMode(inputDS);
			// Only an original write mode of APPEND passes true; every other mode passes false.
			boolean isAppendMode = originalWriteMode == Output.WriteMode.APPEND;
			// The connection is outside the try-with-resources block, so it is closed explicitly:
			// on success after the post-write statements, and on any failure by rolling back and
			// closing before the exception is rethrown.
			SQLConnectionProvider.SQLConnectionWrapper connection = vti.newConnection();
			try {
				prepareOutputTable(connection, connData);
				SQLUtils.executePreWriteStatements(connData, connection, outputDS);
				executeCopy(connData, connection, sdh, copyMode, outputDS, outputTable, isAppendMode);
				SQLUtils.executePostWriteStatements(connData, connection, outputDS);
				connection.close();
			} catch (Exception e) {
				logger.error("Databricks load failed", e);
				SQLUtils.unsafeRollbackAndClose(connection);
				throw e;
			}
		}
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.s3todatabricks");

}
