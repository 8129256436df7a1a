/*
 * Writes Spark DataFrames into Snowflake tables through the Snowflake Spark connector, and builds
 * that connector's option map from a stored Snowflake connection. saveSnowflakeDataset first asks
 * the backend to prepare the target table, then adds any partition columns that are missing from
 * the frame as constants, then appends rows using options from getConnectionOptions.
 * getConnectionOptions resolves the database and schema by falling back from the dataset to the
 * connection fields and then to JDBC properties. It merges the custom properties, adds credentials
 * according to the auth type and expands variables in every value. For key-pair auth, the stored
 * key is parsed by getPrivateKey and re-encoded by getEncoded before it reaches the connector.
 */
package com.daltetra.dip.spark

import java.io.{ByteArrayInputStream, InputStreamReader}
import java.util.{Base64, NoSuchElementException}

import com.daltetra.dip.connections.SnowflakeConnection.{AuthType, SerializableSnowflakeCredentials}
import com.daltetra.dip.connections.{ConnectionWithBasicCredential, ConnectionsDAO, SnowflakeConnection}
import com.daltetra.dip.coremodel.InfoMessage
import com.daltetra.dip.datasets.DatasetCodes
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler
import com.daltetra.dip.partitioning.PartitionFactory
import com.daltetra.dip.security.DSSAuthCtx
import com.daltetra.dip.server.SpringUtils
import com.daltetra.dip.sql.SnowflakeSQLDialect
import com.daltetra.dip.sql.queries.ExpressionUtils
import com.daltetra.dip.variables.{VariablesContext, VariablesService}
import com.daltetra.dip.CodedRuntimeException
import com.daltetra.dss.spark.WriteMode.WriteMode
import org.apache.log4j.Logger
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql._
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.{JcaPEMKeyConverter, JceOpenSSLPKCS8DecryptorProviderBuilder}
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo

import scala.collection.JavaConverters._

object SnowflakeFastpathSupport {

    /**
     * Format name handed to DataFrameWriter.format, which selects the Snowflake Spark connector.
     */
    val SnowflakeSourceFormat = "net.snowflake.spark.snowflake"

    /**
     * Shared dialect, used here only to quote the target table name for the "dbtable" option.
     */
    val SnowflakeSqlDialect = new SnowflakeSQLDialect()

    private val logger = Logger.getLogger("dku.spark.context")

    /**
     * Treats null and whitespace-only strings alike: both yield the default, so "  " gives "" with
     * the default argument. The default is by-name, so a fallback that logs or throws runs only
     * when it is actually needed.
     */
    private final def getOrElseFromJava(value: String, default: => String = ""): String = Option(value) match {
        case Some(realValue) if !realValue.trim.isEmpty => realValue
        case _ => default
    }

    /**
     * Resolution order is the dataset schema, then the connection's defaultSchema, then a JDBC
     * property named exactly "schema". If all three are blank it throws IllegalArgumentException,
     * so a missing schema fails before any write starts.
     */
    private def getSchema(datasetSchema: String, connectionParams: SnowflakeConnection.Params, connectionName: String): String = {
        getOrElseFromJava(datasetSchema, {
            logger.info(s"Target dataset schema blank, trying to use the schema defined in the connection: ${connectionParams.defaultSchema}")
            getOrElseFromJava(connectionParams.defaultSchema, {
                connectionParams.properties.asScala.find(p => "schema".equals(p.name)) match {
                    case Some(property) if !property.value.trim.isEmpty =>
                        logger.info(s"Target dataset and connection schema blank, setting schema to ${property.value} as found in connection JDBC properties")
                        property.value
                    case _ => throw new IllegalArgumentException(s"Schema must be set in either the target dataset or connection $connectionName")
                }
            })
        })
    }

    /**
     * Same fallback chain as getSchema, but for the database: dataset catalog, then connection db,
     * then a JDBC property named "db".
     */
    private def getCatalog(datasetCatalog: String, connectionParams: SnowflakeConnection.Params, connectionName: String): String = {
        getOrElseFromJava(datasetCatalog, {
            logger.info(s"Target dataset catalog blank, trying to use the catalog defined in the connection: ${connectionParams.db}")
            getOrElseFromJava(connectionParams.db, {
                connectionParams.properties.asScala.find(p => "db".equals(p.name)) match {
                    case Some(property) if !property.value.trim.isEmpty =>
                        logger.info(s"Target dataset and connection catalog blank, " +
                            s"setting catalog to ${property.value} as found in connection JDBC properties")
                        property.value
                    case _ => throw new IllegalArgumentException(s"Catalog must be set in either the target dataset or connection $connectionName")
                }
            })
        })
    }

    /**
     * Null, blank or the literal "__DKU_PROJECT_KEY__" all fall back to the global variables
     * context. Any other key loads that project's variables.
     */
    private def getVariableContext(projectKey: String): VariablesContext = {
        Option(projectKey) match {
            case Some(key) if key.trim.nonEmpty && "__DKU_PROJECT_KEY__" != key.trim =>
                SpringUtils.getBean(classOf[VariablesService]).getForProject(key)
            case _ =>
                logger.info(s"No valid project key ($projectKey), use global context")
                SpringUtils.getBean(classOf[VariablesService]).getForGlobal()
        }
    }

    /* Reads a PEM private key, decrypting it with the passphrase when it is an encrypted PKCS#8 key */
    private def getPrivateKey(key: Array[Byte], passphrase: String) = {
        // Registers the provider only if no provider named "BC" is present, because the decryptor
        // builder and key converter below select it by that name.
        if (java.security.Security.getProvider("BC") == null) {
            java.security.Security.addProvider(new BouncyCastleProvider())
        }

        val pemParser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(key)))
        // Only the first PEM object is read. An encrypted PKCS#8 block is decrypted with the
        // passphrase and an unencrypted PKCS#8 block is used as-is. Any other object, including
        // null from empty input, raises "Unsupported key format".
        val privateKeyInfo: PrivateKeyInfo = pemParser.readObject() match {
            case encryptedPrivateKey:PKCS8EncryptedPrivateKeyInfo =>
                val decryptorProvider = new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC").build(passphrase.toCharArray)
                encryptedPrivateKey.decryptPrivateKeyInfo(decryptorProvider)

            case keyInfo: PrivateKeyInfo => keyInfo
            case _ => throw new IllegalArgumentException("Unsupported key format")
        }
        pemParser.close()

        new JcaPEMKeyConverter().setProvider("BC").getPrivateKey(privateKeyInfo)
    }

    private def getEncoded(privateKey: java.security.PrivateKey) = {
        // base64 encoded content in PKCS#8 format, with line breaks every 64 characters
        Base64.getMimeEncoder(64, "\n".getBytes).encodeToString(privateKey.getEncoded)
    }

    /**
     * Later additions overwrite earlier keys. A custom JDBC property such as "sfWarehouse"
     * replaces the connection field, and the credential keys added afterwards replace any property
     * with the same name. The cast fails with ClassCastException if the named connection is not a
     * SnowflakeConnection.
     */
    def getConnectionOptions(connectionName: String, catalog: String, schema: String, projectKey: String) = {

        val variableContext = getVariableContext(projectKey)

        val snowflakeConnection = ConnectionsDAO.get().getConnection(DSSAuthCtx.newNone(), connectionName).asInstanceOf[SnowflakeConnection]
        val connectionParams = snowflakeConnection.params

        // Some options must be defined either in the connection options or in the table options
        var options = Map(
            // Connection options:
            "sfURL" -> getOrElseFromJava(connectionParams.host),
            "sfDatabase" -> getCatalog(catalog, connectionParams, connectionName),
            "sfSchema" -> getSchema(schema, connectionParams, connectionName),
            "sfWarehouse" -> getOrElseFromJava(connectionParams.warehouse),
            "sfRole" -> getOrElseFromJava(connectionParams.role),

            // Column handling options
            "column_mapping" -> "name",
            "keep_column_case" -> "on"
        )

        // Custom JDBC parameters
        options ++= snowflakeConnection.params.properties.asScala.toList.map(t => t.name -> t.value).toMap

        // Credential related
        val creds = snowflakeConnection.getFullyResolvedCredentials_sqlLike(new ConnectionWithBasicCredential.CredentialResolutionContext(DSSAuthCtx.newNone, projectKey), classOf[SerializableSnowflakeCredentials])
        // OAuth sends an empty user with the "oauth" authenticator and the access token. Key pair
        // Base64-decodes the stored key, parses it (decrypting if needed) and passes it on as
        // 64-column MIME Base64 PKCS#8. Every other type sends the user and password, with blanks
        // turned into "".
        options = creds.authType match {
            case AuthType.OAUTH2_APP =>
                options ++ Map(
                    "sfUser" -> "",
                    "sfAuthenticator" -> "oauth",
                    "sfToken" -> creds.oauth2AccessToken
                )
            case AuthType.KEY_PAIR =>
                options + ("sfUser" -> creds.user, "pem_private_key" -> getEncoded(getPrivateKey(Base64.getDecoder.decode(creds.privateKeyB64), creds.privateKeyPassword)))
            case _ =>
                options + ("sfUser" -> getOrElseFromJava(creds.user), "sfPassword" -> getOrElseFromJava(creds.password))
        }

        // Handle variable expansion at the end
        options.transform((_, value) => variableContext.expand(value))
    }

    /**
     * The backend command runs before the write because it prepares the table for the given
     * writeMode, which is why the connector write below always appends.
     */
    def saveSnowflakeDataset(datasetHandler: AbstractSQLTableDatasetHandler, dataFrame: DataFrame, partition: String,
                             writeMode: WriteMode, apiTicket: String) = {

        val dataset = datasetHandler.getDataset
        StdDaltetraSparkContext.executeCommand[InfoMessage.InfoMessages]("datasets/prepare-sql-table-for-write/",
            Map(
                "projectKey" -> dataset.getProjectKey,
                "datasetName" -> dataset.getName,
                "partition" -> partition,
                "writeMode" -> writeMode.toString
            ),
            apiTicket
        )

        // If there are some partition columns whose values are defined by the partition spec
        // rather than being present in the dataset itself, add them now
        val partitioningSchema = dataset.getPartitioningSchema
        // Partition columns are added only when the dataset is partitioned and the column counts
        // differ. For example, a 5-column dataset schema and a 4-column frame missing the
        // dimension "day" gets "day" added as a constant. If the counts are equal, nothing is
        // added even when names differ.
        var df = if (partitioningSchema.isPartitioned && dataFrame.schema.length != dataset.getSchema.columns.size) {
            val targetPartition = PartitionFactory.fromIdentifier(partitioningSchema, partition)
            var df = dataFrame
            targetPartition.getDimensionValues.asScala.foreach { case (dimensionName, dimensionValue) =>
                // Dimensions already present as frame columns are left untouched, so real row
                // values are never overwritten by the partition value.
                if (!df.columns.contains(dimensionName)) {
                    val partitionColumn = dataset.getSchema.getColumn(dimensionName)
                    // A dimension that has no column in the dataset schema is a configuration
                    // error and stops the write.
                    if (partitionColumn == null) throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, s"Dataset '${dataset.getName}' does not contain the partitioning column: $dimensionName")
                    // The dimension value is rendered as a string for the column's type, then cast
                    // to the matching Spark type so the appended column lines up with the table
                    // schema.
                    val partitionValue = ExpressionUtils.getStringForDimensionValue(dimensionValue, partitionColumn.getType)
                    val `type` = dkuToSpark(partitionColumn).dataType
                    df = df.withColumn(dimensionName, lit(partitionValue).cast(`type`))
                }
            }
            df
        } else {
            dataFrame
        }

        try {
            // Catalog and schema come from the resolved table. A blank schema arrives as null,
            // which makes getConnectionOptions fall back to the connection settings.
            df.write.format(SnowflakeSourceFormat)
                .options(getConnectionOptions(datasetHandler.getConnectionName, datasetHandler.getResolvedTable.getCatalog, datasetHandler.getResolvedTable.getSchemaNullIfBlank, dataset.getProjectKey))
                .option("dbtable", SnowflakeSqlDialect.quoteIdentifier(datasetHandler.getResolvedTable.getTable))
                .mode(SaveMode.Append) // truncate is handled by prepare-sql-table-for-write, so we always append here
                .save()
        } catch {
            // Only a NoSuchElementException whose message contains "head of empty list" is
            // swallowed, and it is logged as a probable empty input. A null message, or any other
            // message, is rethrown unchanged.
            case ex: NoSuchElementException =>
                if (ex.getMessage == null || !ex.getMessage.contains("head of empty list")) {
                    throw ex
                }
                // Partitioned datasets name the partition in the log line so that the ignored
                // empty write can be traced to a specific partition.
                val identifier = if (partitioningSchema.isPartitioned) {
                    s"partition $partition of ${dataset.getFullName}"
                } else {
                    dataset.getFullName
                }
                logger.info(s"Caught NoSuchElementException when writing $identifier to Snowflake, ignoring since it probably means the dataset was empty")
        }
    }
}
