/*
 * Builds the SQL command list that loads Azure blob files into a table through COPY INTO, as one
 * SynapseLoadSQLBuilder strategy used by AzureBlobToSynapse. buildSqlSequence chooses between a
 * single COPY straight into the target and a three-step staging: create a temporary table typed
 * from the input schema, COPY into it, then let the loader move the rows into the target with
 * buildLoadFromTempTable. buildCopySqlCommand assembles each COPY INTO from a credential clause,
 * file-format options, the input column list and the source URLs. It returns both the real text
 * and a copy with secrets masked for logs. The inherited useFabricEntraID and useManagedIdentity
 * flags select the credential clause.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.ConnectionWithAzureAuthCredentials;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.formats.hive.orcfile.ORCFileFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public class AzureBlobToSynapseWithCopy extends AzureBlobToSynapse.SynapseLoadSQLBuilder {
	private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.azureblobtosynapse.copy");

	// when set, used instead of a generated id for the temporary table name
	public String forcedUniqueId = null;
	
	@Override
	boolean canLoadMultipleFiles() {
		// Because this returns true, every location passed in is joined into the single FROM list
		// of one COPY INTO command.
		return true;
	}
	
	/**
	 * Fluent setter; with a fixed id such as abc, the temporary table is always named
	 * DKU_DSS_TMP_abc instead of using a fresh SecretKeyGenerator value on each call.
	 */
	public AzureBlobToSynapseWithCopy withForcedUuid(String uuid) {
		this.forcedUniqueId = uuid;
		return this;
	}

	@Override
	public AzureBlobToSynapse.SQLCommandList buildSqlSequence(
			AzureConnection azure,
			CloudBlobSupport.CopyMode copyMode, 
			SQLDialect dialect, 
			CloudBlobSupport.LocationToLoad azureBlobStorageLocation,
			SQLUtils.SQLTable table, 
			AzureBlobToSynapse loader
			) throws DKUSecurityException, IOException {
		// Wraps the single location in a one-element list and delegates to the list overload.
		return buildSqlSequence(azure, copyMode, dialect, Arrays.asList(azureBlobStorageLocation), table, loader);
	}
	
	@Override
	public AzureBlobToSynapse.SQLCommandList buildSqlSequence(
			AzureConnection azure,
			CloudBlobSupport.CopyMode copyMode, 
			SQLDialect dialect, 
			List<CloudBlobSupport.LocationToLoad> azureBlobStorageLocations,
			SQLUtils.SQLTable table, 
			AzureBlobToSynapse loader
			) throws DKUSecurityException, IOException {
		// A new id is generated on each call unless forcedUniqueId is set, so two sequences built
		// by one instance get different temporary tables.
		String uniqueId = forcedUniqueId == null ? SecretKeyGenerator.generateSmall() : forcedUniqueId;
		Dataset inputDS = loader.getInputDS();
		Dataset outputDS = loader.getOutputDS();
		AzureBlobToSynapse.SQLCommandList sqlSequence = new AzureBlobToSynapse.SQLCommandList();
		
		// parquet or orc input with dates or timestamps
		boolean hasDatesInParquetOrOrc = false;
		if (copyMode.type == CloudBlobSupport.CopyModeType.PARQUET || copyMode.type == CloudBlobSupport.CopyModeType.ORC) {
			// Only temporal columns matter here, and only for Parquet and ORC; CSV input leaves
			// this false.
			hasDatesInParquetOrOrc = inputDS.getSchema().columns.stream().map(SchemaColumn::getType).anyMatch(t -> t.isTemporal());
		}

		// input columns with non-primitive or geo types
		boolean hasUnmappedTypes = inputDS.getSchema().columns.stream().map(SchemaColumn::getType).anyMatch(t -> !t.isPrimitive() || t.isGeo());
		
		// some input columns are not in the output dataset
		Set<String> inputColumnNamesSet = inputDS.getSchema().columns.stream().map(SchemaColumn::getName).collect(Collectors.toSet());
		Set<String> outputColumnNamesSet = outputDS.getSchema().columns.stream().map(SchemaColumn::getName).collect(Collectors.toSet());
		// Only input columns missing from the output count; extra output columns do not force
		// staging.
		boolean skipsSomeInputColumns = !Sets.difference(inputColumnNamesSet, outputColumnNamesSet).isEmpty();
		
		// A direct COPY into the target is used only for an unpartitioned output, with no temporal
		// Parquet/ORC columns, no non-primitive or geo types, and no dropped input columns.
		// Otherwise the data is staged through a temporary table. The direct COPY lists the input
		// schema's columns, in file order.
		if (!outputDS.getPartitioningSchema().isPartitioned() && !hasDatesInParquetOrOrc && !hasUnmappedTypes && !skipsSomeInputColumns) {
			sqlSequence.add(buildCopySqlCommand(azure, copyMode, dialect, azureBlobStorageLocations, table, inputDS.getSchema(), loader));
		} else {
			// 1. create temporary table
			SQLUtils.SQLTable temporaryTable = new SQLUtils.SQLTable(table.getCatalog(), table.getSchemaNullIfBlank(), String.format("DKU_DSS_TMP_%s", uniqueId));
			String temporaryTableName = dialect.getQuotedTableFullName(temporaryTable);
			List<String> temporaryTableColumnFields = new ArrayList<>();
			
			for (SchemaColumn col: inputDS.getSchema().columns) {
				// if the type is not a native type, replace it with string
				SchemaColumn col_;
				// Non-primitive and geo columns are declared as string, so the staging table holds
				// only primitive SQL types.
				if (col.getType().isPrimitive() && !col.getType().isGeo()) {
					col_ = col;
				} else {
					col_ = new SchemaColumn(col.getName(), Type.STRING);
				}
				
				// after this conversion, SQLType is primitive
				String sqlDecl = dialect.getSQLType(col_, inputDS).sqlDecl;
				
				// special cases for dates in PARQUET and ORC
				if (copyMode.type == CloudBlobSupport.CopyModeType.PARQUET) {
					// Parquet DATEONLY becomes int when isSynapseDialect is true, else date. A
					// Parquet DATE whose originalType is date_day (case-insensitive) becomes int,
					// and any other DATE becomes datetime2(3). ORC DATE always becomes
					// datetime2(3). These override the dialect's declaration.
					if (col.getType() == Type.DATEONLY) {
						sqlDecl = AzureBlobToSynapse.isSynapseDialect(dialect) ? "int" : "date";
					} else if (col.getType() == Type.DATE) {
						if ("date_day".equalsIgnoreCase(col.originalType)) {
							sqlDecl = "int";
						} else {
							sqlDecl = "datetime2(3)";
						}
					}
				} else if (copyMode.type == CloudBlobSupport.CopyModeType.ORC && col.getType() == Type.DATE) {
					sqlDecl = "datetime2(3)";
				}
				temporaryTableColumnFields.add(dialect.quoteIdentifier(col.getName()) + " " + sqlDecl);
			}
			String temporaryTableColumns = Joiner.on(", ").join(temporaryTableColumnFields);
			// The CREATE has no separate log text and carries the matching DROP TABLE as its
			// paired statement.
			sqlSequence.add(new AzureBlobToSynapse.SQLCommand(
					String.format("CREATE TABLE %s ( %s )", temporaryTableName, temporaryTableColumns), 
					null,
					String.format("DROP TABLE %s", temporaryTableName)
					));
			
			// 2. copy to the temporary table
			sqlSequence.add(buildCopySqlCommand(azure, copyMode, dialect, azureBlobStorageLocations, temporaryTable, inputDS.getSchema(), loader));
			
			// 3. move to output table
			sqlSequence.add(loader.buildLoadFromTempTable(dialect, table, temporaryTableName, copyMode));
		}
		return sqlSequence;
	}
	
	private AzureBlobToSynapse.SQLCommand buildCopySqlCommand(
			AzureConnection azure,
			CloudBlobSupport.CopyMode copyMode, 
			SQLDialect dialect, 
			List<CloudBlobSupport.LocationToLoad> azureBlobStorageLocations,
			SQLUtils.SQLTable table, 
			Schema schema,
			AzureBlobToSynapse loader
			) throws DKUSecurityException, IOException {
		String credentials;
		String credentialsForLog;
		// Three credential cases: Fabric Entra ID adds no clause at all; managed identity uses a
		// clause without a secret, identical in the log; otherwise the Azure connection's resolved
		// credentials must be KEY or OAUTH2_APP, and any other auth type throws
		// IllegalArgumentException.
		if (useFabricEntraID) {
			credentials = "";
			credentialsForLog = "";
		} else if (useManagedIdentity) {
			credentials = "CREDENTIAL = ( IDENTITY = 'Managed Identity' )";
			credentialsForLog = credentials;
		} else {
			// fetch credentials
			ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials creds = azure.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(loader.getAuthCtx(), loader.getContextProjectKey()), ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials.class);
			if (creds.authType == ConnectionWithAzureAuthCredentials.AuthType.KEY) {
				credentials = String.format("CREDENTIAL = ( IDENTITY = 'Storage Account Key', SECRET = '%s' )", creds.key);
				credentialsForLog = "CREDENTIAL = ( IDENTITY = 'Storage Account Key', SECRET = '********' )";
			} else if (creds.authType == ConnectionWithAzureAuthCredentials.AuthType.OAUTH2_APP) {
                // The identity is appId@authEndpoint; only the secret is masked in the log
                // version.
                String appIdentity = String.format("%s@%s", creds.oauth2AppId, creds.oauth2AuthEndpoint); 
                credentials = String.format("CREDENTIAL = ( IDENTITY = '%s', SECRET = '%s' )", appIdentity, creds.oauth2AppSecret);
                credentialsForLog = String.format("CREDENTIAL = ( IDENTITY = '%s', SECRET = '********' )", appIdentity);			    
			} else {
				throw new IllegalArgumentException("Invalid authType " + creds.authType);
			}
		}
		
		List<String> formatParamChunks = new ArrayList<>();
		switch(copyMode.type) {
		case CSV:
			formatParamChunks.add("FILE_TYPE = 'CSV'");
			// A blank csvCompressionMethod means uncompressed; any non-blank value is declared as
			// Gzip.
			if (StringUtils.isBlank(copyMode.csvCompressionMethod)) {
				formatParamChunks.add("COMPRESSION = 'NONE'");
			} else {
				formatParamChunks.add("COMPRESSION = 'Gzip'");
			}
			
			formatParamChunks.add(String.format("FIELDTERMINATOR = '%c'", copyMode.delimiter));
			
			// Quoting on with a real quote character sets FIELDQUOTE to that character; quoting on
			// with the NUL character sets 0x00; quoting off adds no FIELDQUOTE at all.
			if (copyMode.useQuoting && copyMode.quote != '\0') {
				logger.info("Will use string_delimiter in temporary file format");
				formatParamChunks.add(String.format("FIELDQUOTE = '%c'", copyMode.quote));
			} else if (copyMode.useQuoting) {
				logger.info("Suppressing quoting by setting string delimiter to \\0");
				formatParamChunks.add("FIELDQUOTE = '0x00'");
			} else {
				logger.info("Use string_delimiter in temporary file format has been suppressed");
			}
			// FIRSTROW is 1-based: ignoreHeader 1 gives FIRSTROW = 2, so loading starts at the
			// second line; 0 adds nothing.
			if (copyMode.ignoreHeader > 0) {
                formatParamChunks.add(String.format("FIRSTROW = %d", copyMode.ignoreHeader+1));
            }
			
			break;
		case PARQUET:
			formatParamChunks.add("FILE_TYPE = 'PARQUET'");
			// Any other Parquet compression method adds no COMPRESSION option.
			if (copyMode.parquetCompressionMethod == ParquetFormatConfig.CompressionMethod.GZIP) {
				formatParamChunks.add("COMPRESSION = 'Gzip'");
			} else if (copyMode.parquetCompressionMethod == ParquetFormatConfig.CompressionMethod.SNAPPY) {
				formatParamChunks.add("COMPRESSION = 'Snappy'");
			} else if (copyMode.parquetCompressionMethod == ParquetFormatConfig.CompressionMethod.UNCOMPRESSED) {
				formatParamChunks.add("COMPRESSION = 'NONE'");
			}
			break;
		case ORC:
			formatParamChunks.add("FILE_TYPE = 'ORC'");
			// ZLIB is declared as DefaultCodec; any ORC method other than the three listed adds no
			// COMPRESSION option.
			if (copyMode.orcCompressionMethod == ORCFileFormatConfig.CompressionMethod.ZLIB) {
				formatParamChunks.add("COMPRESSION = 'DefaultCodec'");
			} else if (copyMode.orcCompressionMethod == ORCFileFormatConfig.CompressionMethod.SNAPPY) {
				formatParamChunks.add("COMPRESSION = 'Snappy'");
			} else if (copyMode.orcCompressionMethod == ORCFileFormatConfig.CompressionMethod.NONE) {
				formatParamChunks.add("COMPRESSION = 'NONE'");
			}
			break;
		// Other copy mode types get no format options, so WITH holds only the credential clause,
		// or nothing.
		default:
		    break;
		}

		String quotedTableFullName = dialect.getQuotedTableFullName(table);
		List<String> targetColumnFields = new ArrayList<>();
		// Columns are listed from the given schema, which buildSqlSequence always passes as the
		// input schema, for both the direct and the staged target.
		for (SchemaColumn col: schema.columns) {
			String quotedColumnName = dialect.quoteIdentifier(col.getName());
			targetColumnFields.add(quotedColumnName);
		}
		
		StringBuilder builder = new StringBuilder();
		for (CloudBlobSupport.LocationToLoad loc: azureBlobStorageLocations) {
			if (!builder.isEmpty()) {
				builder.append(",");
			}
			builder.append(String.format("'https://%s.%s/%s/%s'", loc.storageAccount, loc.location, loc.container, loc.pathInContainer));
		}
		
		String targetColumns = Joiner.on(", ").join(targetColumnFields);
		
		String sourceLocation = builder.toString();
		
		// optionally add credentials
		Stream<String> parameters; 
	    Stream<String> parametersForLog; 
		// Only the Fabric Entra ID case leaves credentials empty; otherwise the clause is appended
		// after the format options.
		if (!credentials.isEmpty()) {
		    parameters = Stream.concat(formatParamChunks.stream(), Stream.of(credentials));
		    parametersForLog = Stream.concat(formatParamChunks.stream(), Stream.of(credentialsForLog));
		} else {
		    parameters = formatParamChunks.stream();
		    parametersForLog = formatParamChunks.stream();
		}
		
		// join the parameter list
		String formatParams = parameters.collect(Collectors.joining(", "));
		String formatParamsForLog = parametersForLog.collect(Collectors.joining(", "));
		
		String copyInto = String.format(
				"COPY INTO %s ( %s ) FROM %s WITH (%s)", 
				quotedTableFullName, 
				targetColumns,
				sourceLocation,
				formatParams
				);
		
		String copyIntoForLog = String.format(
				"COPY INTO %s ( %s ) FROM %s WITH (%s)", 
				quotedTableFullName, 
				targetColumns,
				sourceLocation,
				formatParamsForLog
				);
		
		// Real text, then masked text; the third slot is null, unlike the CREATE in
		// buildSqlSequence, which carries a DROP.
		return new AzureBlobToSynapse.SQLCommand(
				copyInto, 
				copyIntoForLog,
				null);
	}
}
