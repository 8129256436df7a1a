/*
 * Loads files of an S3 dataset into a Redshift table by writing a JSON manifest of the input files
 * to the connection's managed bucket and running a Redshift COPY that reads that manifest.
 * setCompatible runs the same format checks ahead of time to decide whether this engine can be
 * selected, and getCopyMode turns the input format into COPY options. run drops and recreates the
 * target table or partition, then either copies straight into it or copies into a temp table and
 * inserts from there with partition values filled in. All SQL steps share one connection and are
 * committed together at the end, or rolled back on any failure.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.FSSubgraphHelper;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.SISORecipeExecutor;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.fs.AmazonS3OutputStream;
import com.daltetra.dip.datasets.fs.S3DatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.sql.RedshiftSQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.S3Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sync executor from an S3 dataset to a Redshift dataset; it is also started through
 * initForAutoFastPath, which sets the same fields a normal recipe run would.
 */
public class S3ToRedshift extends SISORecipeExecutor implements AutoFastPathConnector {

    /**
     * Passed to the EC2 connection when it builds the S3 credentials string for the COPY
     * statement.
     */
    @Autowired private PasswordEncryptionService symetricCryptoService;

    /**
     * Holds the format settings for a Redshift COPY (input) or for CSV output options, and renders
     * them as SQL option text; a zero char in delimiter or quote means the option is left out.
     */
    public static class CopyMode {
        enum CopyModeType {
            CSV, PARQUET, ORC
        }

        CopyModeType type;

        /**
         * Field separator; both setters reject zero and any value above 255, so a set delimiter
         * always fits one byte.
         */
        char delimiter;
        boolean csv;
        char quote;
        boolean escape;
        String compress;
        /**
         * Number of leading lines to skip: rows before and after the header, plus one when a
         * header row is parsed.
         */
        int ignoreHeader;

        /**
         * Renders one char for use inside a single-quoted SQL option; e.g. ',' gives ",", a tab
         * gives the two characters backslash and t, and a single quote (code 39) gives backslash
         * followed by 047 in octal, so the quote never closes the literal early.
         */
        static String quoteChar(char c) {
            if (c == '\t') {
                return "\\t";
            } else if (c >= 32 && c < 127 && c != '\'') {
                return Character.toString(c);
            } else {
                // Any char outside printable ASCII, or a single quote, becomes backslash plus
                // three octal digits, e.g. code 1 gives \001.
                return String.format("\\%03o", (int) c);
            }
        }

        /**
         * Fills the mode from a CSV output config, throwing RedshiftToS3Exception for a missing
         * format or style, a non-UTF-8 charset, or a separator, quote or escape char that cannot
         * be expressed; compress is copied as given and read later by outputAsCSV.
         */
        public void setOutputCSVCopyMode(CSVFormatConfig outputFormat) {
            if (outputFormat == null || outputFormat.style == null)
                throw new RedshiftToS3.RedshiftToS3Exception("output format not defined");

            type = CopyModeType.CSV;

            compress = outputFormat.compress;

            // charset
            if (!com.daltetra.dip.utils.StringUtils.isUtf8(outputFormat.charset))
                throw new RedshiftToS3.RedshiftToS3Exception("output charset not supported: " + outputFormat.charset);

            // separator
            if (StringUtils.isEmpty(outputFormat.getSeparatorStr()))
                throw new RedshiftToS3.RedshiftToS3Exception("missing output separator");
            if (outputFormat.getSeparatorChar() == '\0' || outputFormat.getSeparatorChar() > 255)
                throw new RedshiftToS3.RedshiftToS3Exception(
                        "output separator not supported: '" + outputFormat.getSeparatorStr() + "'");
            delimiter = outputFormat.getSeparatorChar();
            // Only EXCEL and UNIX set quote; UNIX and ESCAPE_ONLY_NO_QUOTE require a backslash
            // escape because the rendered option is a bare ESCAPE keyword with no char argument.
            switch (outputFormat.style) {
                case EXCEL:
                    if (outputFormat.getQuoteChar() == '\0' || outputFormat.getQuoteChar() > 255)
                        throw new RedshiftToS3.RedshiftToS3Exception(
                                "output quoting character not supported: '" + outputFormat.getQuoteChar() + "'");
                    csv = true;
                    quote = outputFormat.getQuoteChar();
                    break;
                case UNIX:
                    if (outputFormat.getEscapeChar() != '\\')
                        throw new RedshiftToS3.RedshiftToS3Exception(
                                "output escape character not supported: '" + outputFormat.getEscapeChar() + "'");
                    csv = true;
                    escape = true;
                    quote = outputFormat.getQuoteChar();
                    break;
                case ESCAPE_ONLY_NO_QUOTE:
                    if (outputFormat.getEscapeChar() != '\\')
                        throw new RedshiftToS3.RedshiftToS3Exception(
                                "output escape character not supported: '" + outputFormat.getEscapeChar() + "'");
                    escape = true;
                    break;
                default:
                    break;
            }
            // Example: skipRowsBeforeHeader 2, skipRowsAfterHeader 1 and parseHeaderRow true give
            // ignoreHeader 4.
            ignoreHeader = outputFormat.skipRowsAfterHeader + outputFormat.skipRowsBeforeHeader;
            if (outputFormat.parseHeaderRow) {
                ignoreHeader += 1;
            }
        }

        /**
         * Input-side version of the CSV setter; every rejection throws
         * S3ToRedshiftImpossibleException, which setCompatible turns into a non-selectable engine
         * with the message shown.
         */
        public void setInputCSVCopyMode(CSVFormatConfig inputFormat) {
            // charset
            if (!com.daltetra.dip.utils.StringUtils.isUtf8(inputFormat.charset))
                throw new S3ToRedshiftImpossibleException("input charset not supported: " + inputFormat.charset);

            // separator
            if (inputFormat.getSeparatorChar() == '\0' || inputFormat.getSeparatorChar() > 255)
                throw new S3ToRedshiftImpossibleException(
                        "input separator not supported: '" + inputFormat.getSeparatorStr() + "'");
            delimiter = inputFormat.getSeparatorChar();

            type = CopyModeType.CSV;

            // UNIX style is refused for input, while EXCEL enables CSV quoting and
            // ESCAPE_ONLY_NO_QUOTE needs a backslash escape; other styles leave only the delimiter
            // set.
            switch (inputFormat.style) {
                case EXCEL:
                    if (inputFormat.getQuoteChar() == '\0' || inputFormat.getQuoteChar() > 255)
                        throw new S3ToRedshiftImpossibleException(
                                "input quoting character not supported: '" + inputFormat.getQuoteChar() + "'");
                    csv = true;
                    quote = inputFormat.getQuoteChar();
                    break;
                case UNIX:
                    throw new S3ToRedshiftImpossibleException("Unix quoting style not supported");
                case ESCAPE_ONLY_NO_QUOTE:
                    if (inputFormat.getEscapeChar() != '\\')
                        throw new S3ToRedshiftImpossibleException(
                                "input escape character not supported: '" + inputFormat.getEscapeChar() + "'");
                    escape = true;
                    break;
                default:
                    break;
            }
            ignoreHeader = inputFormat.skipRowsAfterHeader + inputFormat.skipRowsBeforeHeader;
            if (inputFormat.parseHeaderRow) {
                ignoreHeader += 1;
            }
        }

        /**
         * ORC takes no further options, so only the type is recorded.
         */
        public void setOrcCopyMode() {
            this.type = CopyModeType.ORC;
        }

        /**
         * Records the PARQUET type and checks the dataset's Parquet codec.
         */
        public void setParquetCopyMode(Dataset inputDS) {
            this.type = CopyModeType.PARQUET;
            ParquetFormatConfig formatParameters = inputDS.getFormatParamsAs(ParquetFormatConfig.class);
            // Only these Parquet codecs are accepted. Any other codec throws
            // S3ToRedshiftImpossibleException.
            switch (formatParameters.parquetCompressionMethod) {
                case UNCOMPRESSED:
                case SNAPPY:
                case ZSTD:
                case LZO:
                case GZIP:
                    break;
                default:
                    throw new S3ToRedshiftImpossibleException(
                            String.format("Unsupported compression type %s for parquet files",
                                    formatParameters.parquetCompressionMethod));
            }

        }

        /**
         * Output options: separator, ADDQUOTES when a quote char is set, ESCAPE, and GZIP when the
         * compress string contains "gz"; compress must be non-null here, which
         * setOutputCSVCopyMode ensures only by copying it from the config.
         */
        private void outputAsCSV(StringBuilder opt) {
            if (delimiter != 0)
                opt.append(" DELIMITER AS '").append(quoteChar(delimiter)).append("'");
            if (quote != 0)
                opt.append(" ADDQUOTES");
            if (escape)
                opt.append(" ESCAPE");
            if (compress.contains("gz"))
                opt.append(" GZIP");
        }

        /**
         * Input options, each with a leading space so the result can be appended straight after
         * other SQL text; empty fields load as NULL and date and time formats are detected
         * automatically.
         */
        private void inputAsCSV(StringBuilder opt) {
            if (delimiter != 0)
                opt.append(" DELIMITER '").append(quoteChar(delimiter)).append("'");
            if (csv)
                opt.append(" CSV");
            if (quote != 0)
                opt.append(" QUOTE '").append(quoteChar(quote)).append("'");
            if (escape)
                opt.append(" ESCAPE");

            if (ignoreHeader != 0)
                opt.append(" IGNOREHEADER ").append(ignoreHeader);

            opt.append(" EMPTYASNULL DATEFORMAT 'auto' TIMEFORMAT 'auto'");
        }

        /**
         * Example for input EXCEL with ',' separator, '"' quote and one header row: " DELIMITER
         * ',' CSV QUOTE '"' IGNOREHEADER 1 EMPTYASNULL DATEFORMAT 'auto' TIMEFORMAT 'auto'".
         * PARQUET and ORC give just their keyword, and a mode whose type was never set throws.
         */
        public String redshiftOptions(boolean asOutput) {
            StringBuilder opt = new StringBuilder();
            if (CopyModeType.CSV.equals(type)) {
                if (asOutput) {
                    outputAsCSV(opt);
                } else {
                    inputAsCSV(opt);
                }
            } else if (CopyModeType.PARQUET.equals(type)) {
                opt.append(" PARQUET");
            } else if (CopyModeType.ORC.equals(type)) {
                opt.append(" ORC");
            } else {
                throw new UnsupportedOperationException("Unsupported copy mode for Snowflake: " + type);
            }

            return opt.toString();
        }

    }

    /**
     * Unchecked error meaning the input cannot be loaded by this engine; its message is shown to
     * users as the reason.
     */
    public static class S3ToRedshiftImpossibleException extends IllegalArgumentException {

        private static final long serialVersionUID = 1L;

        S3ToRedshiftImpossibleException(String msg) {
            super(msg);
        }

    }

    /**
     * Chooses the copy mode from the input's format type string; only "csv", "parquet" and
     * "orcfile" are accepted, and anything else throws S3ToRedshiftImpossibleException.
     */
    private static CopyMode getCopyMode(Dataset inputDS) {
        CopyMode copyMode = new CopyMode();

        switch (inputDS.getFormatType()) {
            case "csv":
                copyMode.setInputCSVCopyMode(inputDS.getFormatParamsAs(CSVFormatConfig.class));
                break;
            case "parquet":
                copyMode.setParquetCopyMode(inputDS);
                break;
            case "orcfile":
                copyMode.setOrcCopyMode();
                break;
            default:
                throw new S3ToRedshiftImpossibleException("input format not supported: " + inputDS.getFormatType());
        }

        return copyMode;
    }

    /**
     * Starts as selectable and downgrades with an ERROR-level reason at the first failed check, in
     * order: input equivalent to S3, output handled by the Redshift meta, then input format
     * parameters. Only S3ToRedshiftImpossibleException is caught; other exceptions from
     * getCopyMode propagate.
     */
    public static void setCompatible(Dataset inputDS, Dataset outputDS, RecipeEngineStatus status) {
        DatasetHandler.DatasetMeta<?, ?> outputMeta = DatasetHandlerFactory.getMeta(outputDS);

        status.isSelectable = true;

        // S3 input?
        if (!new FastPathDatasetTypeStraightener().isEquivalentTo(inputDS, "S3")) {
            status.markAsNonSelectable("Input dataset is not in S3", RecipeEngineStatus.WarningLevel.ERROR);
        } else if (outputMeta != BuiltinSQLDatasets.REDSHIFT_META) {
            // Redshift output?
            status.markAsNonSelectable("Output dataset is not in Redshift", RecipeEngineStatus.WarningLevel.ERROR);
        } else {
            // PARAMS
            try {
                // Run only for its validation; the resulting mode is discarded.
                getCopyMode(inputDS);
            } catch (S3ToRedshiftImpossibleException ex) {
                status.markAsNonSelectable(ex.getMessage(), RecipeEngineStatus.WarningLevel.ERROR);
            }
        }

    }

    /**
     * Model of the Redshift manifest serialized to JSON: an entries list whose items carry url
     * and, for columnar formats, meta.content_length.
     */
    static class Manifest {

        static class Entry {
            Entry(String url, String path) {
                this.url = url;
                this.path = path;
            }

            /**
             * Path relative to the dataset root, used to build the S3 key for the HEAD request;
             * marked transient.
             */
            transient String path;

            String url;
            Meta meta;
        }

        static class Meta {
            /**
             * Named in snake case because the field name becomes the JSON key of the manifest.
             */
            final long content_length;

            public Meta(long contentLength) {
                content_length = contentLength;
            }
        }

        List<Entry> entries = new ArrayList<>();
        /**
         * Copy type, read by isGZIP; marked transient.
         */
        transient CopyMode.CopyModeType mode;

        Manifest(S3DatasetHandler s3dh, List<FSPath> paths, CopyMode.CopyModeType mode)
                throws IOException, InterruptedException, DKUSecurityException, CodedException {
            this.mode = mode;

            if (s3dh.isSingleFile()) {
                entries.add(new Entry(s3dh.getInformationalRootPath(), paths.get(0).path()));
            } else {
                String address = s3dh.getInformationalRootPath();
                if (address.endsWith("/")) {
                    address = address.substring(0, address.length() - 1);
                }
                for (FSPath p : paths) {
                    entries.add(new Entry(address + p.path(), p.path()));
                }
            }
        }

        /**
         * Sends one HEAD request per entry and stores the object size; run calls this only for
         * non-CSV types. The key is the root within bucket, without a leading slash, followed by
         * the entry path.
         */
        void setComputeLength(S3Client s3, String bucket, String path) {
            for (Entry e : entries) {
                // Stripping inside the loop is harmless: after the first pass path no longer
                // starts with a slash.
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }
                HeadObjectRequest headObjectRequest = HeadObjectRequest.builder().bucket(bucket).key(path + e.path).build();
                e.meta = new Meta(s3.headObject(headObjectRequest).contentLength());
            }
        }

        /**
         * Writes the pretty-printed JSON to bucket/path through an S3 output stream using the
         * connection's encryption algorithm and key id; closing the writer also closes that
         * stream.
         */
        void save(EC2Connection conn, S3Client s3, String bucket, String path) throws IOException {
            try (Writer w = new OutputStreamWriter(
                    new AmazonS3OutputStream(s3, bucket, path, conn.params.encryptionMode.sseAlgorithm,
                            conn.params.encryptionKeyId),
                    StandardCharsets.UTF_8)) {
                w.write(JSON.pretty(this));
            }
        }

        /**
         * True only for a non-empty CSV manifest whose URLs all end in ".gz" (case-insensitive, so
         * "A.CSV.GZ" counts). A mix of compressed and uncompressed files throws an Error rather
         * than choosing one mode.
         */
        boolean isGZIP() {
            if (entries.isEmpty() || mode != CopyMode.CopyModeType.CSV) {
                return false;
            }
            boolean gzip = entries.get(0).url.toLowerCase(Locale.ENGLISH).endsWith(".gz");
            for (Manifest.Entry e : entries) {
                if (e.url.toLowerCase(Locale.ENGLISH).endsWith(".gz") != gzip) {
                    throw new Error("unsupported operation : dataset contains compressed and non compressed files");
                }
            }
            return gzip;
        }
    }

    @Override
    public void run() throws Exception {
        // Only overwrite is supported: the target table or partition is always dropped and
        // recreated below.
        if (writeMode == Output.WriteMode.APPEND) {
            throw new IllegalArgumentException("Unsupported Append mode");
        }
        try (AbstractSQLTableDatasetHandler vti = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(authCtx,
                outputDS);
                S3DatasetHandler s3dh = (S3DatasetHandler) new FastPathDatasetTypeStraightener()
                        .getDatasetHandler(authCtx, inputDS)) {

            // Resolves the input partitions to the concrete S3 files that go into the manifest.
            FilePartitioner.ResolvedFilesFilterResult filterResult = FSSubgraphHelper.getInputFiles(inputPartitions, s3dh);

            SQLConnectionProvider.SQLConnectionData connData = vti.getConnectionData();
            SQLUtils.SQLTable table = vti.getResolvedTable();

            EC2Connection ec2 = s3dh.getConnection();

            // Real credentials text goes into the executed COPY; the displayable variant is what
            // appears in logs and displayed statements.
            String s3Credentials = ec2.getS3CredentialsForRedshift(outputDS, authCtx, symetricCryptoService);
            String displayableS3Credentials = RedshiftToS3.getDisplayableS3Credentials(s3Credentials);

            // The manifest is written to the connection's managed bucket and path, so both must be
            // set before anything touches the database.
            String defaultManagedBucket = ec2.params.getDefaultManagedBucket();
            if (StringUtils.isBlank(defaultManagedBucket)) {
                throw ErrorContext.iaef(
                        "Can't create temporary Redshift manifest file on connection '%s' missing 'defaultManagedBucket' param",
                        ec2.name);
            }

            String defaultManagedPath = ec2.params.getDefaultManagedPath();
            if (StringUtils.isBlank(defaultManagedPath)) {
                throw ErrorContext.iaef(
                        "Can't create temporary Redshift manifest file on connection '%s' missing 'defaultManagedPath' param",
                        ec2.name);
            }

            S3Client s3Client = ec2.getS3Client(authCtx);

            // The activity id, or a random key when there is no activity, names the manifest file.
            String manifestFilePathSuffix = (activity == null) ? SecretKeyGenerator.generate() : activity.id();

            String manifestProjectKey;
            String jobId;

            // Outside a job context, the recipe's project key and a random 8-char job id are used
            // instead.
            JobContext jta = JobContext.getCurrentJobContext();
            if (jta != null) {
                manifestProjectKey = jta.projectKey;
                jobId = jta.jobId;
            } else {
                manifestProjectKey = this.contextProjectKey;
                jobId = SecretKeyGenerator.generate(8);
            }
            String manifestFilePath = PathUtils.slashes(defaultManagedPath + "/_tmp.redshift/", false, true, true,
                    null) + manifestProjectKey + "/" + jobId + "/" + manifestFilePathSuffix + ".json";
            String manifestFileAddress = "s3://" + defaultManagedBucket + "/" + manifestFilePath;

            CopyMode copyMode = getCopyMode(inputDS);

            logger.infoV("Saving Redshift copy manifest to bucket=%s path=%s", defaultManagedBucket, manifestFilePath);
            // Parquet and ORC entries need content lengths, so the HEAD requests run before the
            // manifest is saved.
            Manifest manifest = new Manifest(s3dh, filterResult.getAllPaths(), copyMode.type);
            if (copyMode.type != CopyMode.CopyModeType.CSV) {
                manifest.setComputeLength(s3Client, s3dh.getBucket(), s3dh.getRootWithinBucket());
            }
            manifest.save(ec2, s3Client, defaultManagedBucket, manifestFilePath);

            RedshiftSQLDialect dialect = (RedshiftSQLDialect) connData.getDialect();

            String tableWithSchema = dialect.getQuotedTableFullName(table);

            SQLConnectionProvider.SQLConnectionWrapper conn = vti.newConnection();

            // Any TINYINT or SMALLINT column in a Parquet input forces the temp-table route below.
            boolean hasParquetSmallIntColumn = (copyMode.type == CopyMode.CopyModeType.PARQUET) && inputDS.getSchema().columns
                    .stream().filter(sc -> (sc.getType() == Type.TINYINT) || (sc.getType() == Type.SMALLINT))
                    .findAny().isPresent();

            // only directly copy if there is no special partitioning
            // parquet with tinyint/smallint columns also goes through a temp table
            try (Statement stmt = conn.createStatement()) {
                logger.info("Deleting Redshift output partition : " + outputPartition.id());
                InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
                // Drops and recreates the target table or partition inside the same connection, so
                // a later failure rolls this back too; any messages it produces become SQL
                // warnings.
                dialect.dropAndRecreateTableOrPartition(authCtx, connData, conn, outputDS, outputPartition, false,
                        messages);
                if (!messages.isEmpty()) {
                    warnContext.addWarning(WarningsContext.WarningType.SQL_CREATE_QUERY_WARNING, messages.report("\n"),
                            logger);
                }

                SQLUtils.executePreWriteStatements(connData, conn, outputDS);

                // A temp table is used for such Parquet inputs or when a specific partition (not
                // "all", not NP) of a partitioned output is written, because partition column
                // values must be added by the INSERT ... SELECT.
                if (hasParquetSmallIntColumn || (outputPartition != null && !outputPartition.isAll()
                        && !outputPartition.isNP() && outputDS.getPartitioningSchema().isPartitioned())) {
                    // Temp table name is the target table name with a "tmp_" prefix and no catalog
                    // or schema.
                    String tempTableName = "tmp_" + table.getTable();
                    String tempTableFullName = dialect.getQuotedTableFullName("", "", tempTableName);
                    Schema temporaryTableSchema = FastpathUtils.getTemporaryTableSchemaForDBSync(inputDS, outputDS);
                    String createTempTableStatement = dialect.generateTempTableStatementSQL(tempTableName, outputDS,
                            temporaryTableSchema);
                    logger.info("Creating temp table :" + createTempTableStatement);
                    stmt.execute(createTempTableStatement);

                    // Statement order is COPY target, manifest address, credentials, MANIFEST,
                    // optional GZIP, then the copy-mode options, each of which starts with a
                    // space.
                    String copyStatement = String.format("COPY %s FROM '%s' %s MANIFEST", tempTableFullName,
                            manifestFileAddress, s3Credentials) + (manifest.isGZIP() ? " GZIP" : "")
                            + copyMode.redshiftOptions(false);
                    // Same statement built with the displayable credentials, passed to
                    // SQLUtils.execute as the text to show.
                    String displayableCopyStatement = String.format("COPY %s FROM '%s' %s MANIFEST", tempTableFullName,
                            manifestFileAddress,
                            displayableS3Credentials) + (manifest.isGZIP() ? " GZIP" : "")
                            + copyMode.redshiftOptions(false);

                    logger.info("Inserting into temp table: " + displayableCopyStatement);
                    SQLUtils.execute(conn, stmt, copyStatement, displayableCopyStatement, true, false);
                    // The temp-table load stays in the same transaction as the INSERT ... SELECT,
                    // so rolling back a failed insert also restores the target.
                    String insertFromTempTableStatement = String.format("INSERT INTO %s SELECT %s FROM %s",
                            tableWithSchema, getSelectColumnNames(), tempTableFullName);
                    logger.info("Inserting from temp table: " + insertFromTempTableStatement);
                    SQLUtils.execute(conn, stmt, insertFromTempTableStatement, true);
                } else {
                    String copyStatement = String.format("COPY %s FROM '%s' %s MANIFEST", tableWithSchema,
                            manifestFileAddress, s3Credentials) + (manifest.isGZIP() ? " GZIP" : "")
                            + copyMode.redshiftOptions(false);
                    String displayableCopyStatement = String.format("COPY %s FROM '%s' %s MANIFEST", tableWithSchema,
                            manifestFileAddress,
                            displayableS3Credentials) + (manifest.isGZIP() ? " GZIP" : "")
                            + copyMode.redshiftOptions(false);

                    // Direct path: the files are copied straight into the final table.
                    SQLUtils.execute(conn, stmt, copyStatement, displayableCopyStatement, true, true);
                }

                logger.info("Committing Redshift transaction");
                // Post-write statements run before the commit, so they are part of the same
                // transaction.
                SQLUtils.executePostWriteStatements(connData, conn, outputDS);
                conn.commit();
            } catch (Exception e) {
                logger.error("Redshift load failed", e);
                // Rolls back and closes before rethrowing; the finally block then calls close
                // again on the same connection.
                SQLUtils.unsafeRollbackAndClose(conn);
                // A bucket reached through the wrong endpoint is reported as a coded error about
                // S3 and Redshift being in different AWS regions; every other error is rethrown
                // unchanged.
                if (ExceptionUtils.hasCauseWithMessage(e,
                        "The bucket you are attempting to access must be addressed using " + "the specified endpoint")) {
                    throw new CodedException(RecipeCodes.ERR_RECIPE_SYNC_AWS_DIFFERENT_REGIONS,
                            "S3 to Redshift engine cannot be used when input S3 bucket and output Redshift cluster are in different AWS regions");
                }
                throw e;
            } finally {
                conn.close();
            }
        }
    }

    /**
     * Builds the SELECT list for the temp-table insert in output-schema order. Partition dimension
     * columns become literals: temporal ones cast to DATE, TIMESTAMP or TIMESTAMPTZ, others as
     * quoted strings. Other columns must exist in the input schema or an IllegalStateException
     * names the missing column.
     */
    private String getSelectColumnNames() {
        List<SchemaColumn> inputColumnNames = inputDS.getSchema().columns;
        List<String> selectColumnNamesL = new ArrayList<>();
        for (SchemaColumn col : outputDS.getSchema().columns) {
            if (outputPartition != null && outputPartition.getDimensionValues().containsKey(col.getName())) {
                if (col.getType().isTemporal()) {
                    String dateValue = ExpressionUtils.getStringForDimensionValue(
                            outputPartition.getDimensionValues().get(col.getName()), col.getType());
                    String sqlType;
                    if (col.getType() == Type.DATEONLY) {
                        sqlType = "DATE";
                    } else if (col.getType() == Type.DATETIMENOTZ) {
                        sqlType = "TIMESTAMP";
                    } else {
                        sqlType = "TIMESTAMPTZ";
                    }
                    // Each column is aliased to its output name in double quotes, so the result
                    // lines up with the INSERT target by position.
                    selectColumnNamesL.add("'" + dateValue + "'::" + sqlType + " as \"" + col.getName() + "\"");
                } else {
                    // escape single quotes so the value stays a SQL string literal
                    String partitionValue = StringUtils.replace(
                            FastpathUtils.getPartitionValue(col.getName(), outputPartition), "'", "''");
                    // Example: partition value O'Brien for column "owner" becomes 'O''Brien' as
                    // "owner".
                    selectColumnNamesL.add("'" + partitionValue
                            + "' as \"" + col.getName() + "\"");
                }
            } else if (FastpathUtils.containsColumn(inputColumnNames, col.getName())) {
                selectColumnNamesL.add("\"" + col.getName() + "\"");
            } else {
                throw new IllegalStateException("Missing column: " + col.getName() + " in input dataset");
            }
        }
        // Joined with commas and no spaces, e.g. "id","name",'x' as "part".
        return Joiner.on(",").join(selectColumnNamesL);
    }

    /**
     * Returns an empty modifiable list; the whole load runs in run.
     */
    @Override
    public List<FlowRunnable> getRunnables() {
        return Lists.newArrayList();
    }

    /**
     * Sets the executor's fields directly; the one cloud partition serves both as the single input
     * partition and as the output partition, and clearOutputPartitionsIfNeeded runs only after all
     * fields are set.
     */
    @Override
    public void initForAutoFastPath(AuthCtx authCtx, WarningsContext warnContext, Dataset cloudDataset,
            Partition cloudPartition, Dataset redshiftDataset, Output.WriteMode writeMode) throws Exception {
        this.outputDS = redshiftDataset;
        this.inputDS = cloudDataset;
        this.contextProjectKey = redshiftDataset.getProjectKey();
        this.inputPartitions = Lists.newArrayList(cloudPartition);
        this.outputPartition = cloudPartition;
        this.writeMode = writeMode;
        this.authCtx = authCtx;
        this.warnContext = warnContext;
        clearOutputPartitionsIfNeeded();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.sync.s3toredshift");

}
