/*
 * Helps the application work with Iceberg catalogs. It parses and renders dotted namespace strings
 * with quoting, walks a catalog's namespace tree while honouring per-catalog limits and tolerating
 * known listing errors, and maps an Iceberg partition spec onto the application's partitioning
 * scheme. It also adjusts table identifiers for case rules, runs catalog work under an optionally
 * impersonated Hadoop user, and retries snapshot commits. toNamespace and namespaceToQuotedString
 * share one quoting syntax through quoteLevel and unquoteLevel, and the namespace walk turns each
 * namespace it finds into a string with namespaceToQuotedString. getUgi builds an ActionRunner,
 * which runAsThrowingIOException then invokes while narrowing its checked exceptions. The only
 * mutable shared state is the cached TIMESTAMP_NANO lookup, which only the synchronized getter
 * touches.
 */
package com.daltetra.dip.datasets.iceberg;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.connections.iceberg.IcebergCatalogHandler;
import com.daltetra.dip.connections.iceberg.IcebergCatalogHandlers;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.partitioning.ExactValueDimension;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.HadoopDelegationTokensGenerator;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.org.apache.iceberg.PartitionField;
import com.daltetra.dss.shadelib.org.apache.iceberg.PartitionSpec;
import com.daltetra.dss.shadelib.org.apache.iceberg.Schema;
import com.daltetra.dss.shadelib.org.apache.iceberg.SnapshotUpdate;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.Catalog;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.Namespace;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.SupportsNamespaces;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.TableIdentifier;
import com.daltetra.dss.shadelib.org.apache.iceberg.exceptions.BadRequestException;
import com.daltetra.dss.shadelib.org.apache.iceberg.exceptions.CommitFailedException;
import com.daltetra.dss.shadelib.org.apache.iceberg.exceptions.ValidationException;
import com.daltetra.dss.shadelib.org.apache.iceberg.types.Type;
import com.daltetra.dss.shadelib.org.apache.iceberg.types.Types;
import com.daltetra.dss.shadelibawssk2.org.apache.iceberg.aws.glue.GlueCatalog;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.Master;
import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;

public class IcebergUtils {

    /**
     * Matches any single character other than an ASCII letter, digit or underscore; one hit in any
     * level, such as the '-' in "my-db", makes namespaceToQuotedString quote every level.
     */
    private static final Pattern NEED_QUOTING = Pattern.compile("[^a-zA-Z0-9_]");

    /**
     * Instance field, read from the application parameters when each IcebergUtils is built; the
     * default accepts 1 to 252 lowercase letters, digits or underscores and is used only to stop
     * recursing into Glue namespaces.
     */
    private final Pattern ACCEPTED_GLUE_DATABASE = Pattern.compile(DKUApp.getParams().getParam("dku.glue.acceptedDatabasePattern", "^[a-z0-9_]{1,252}$"));

    // Lookup of TIMESTAMP_NANO is done once and cached
    private static Type.TypeID timestampNano = null;
    /**
     * Both fields are static and touched only inside the synchronized getter; tested true with a
     * null type id means the constant is absent.
     */
    private static boolean testedTimestampNano = false;

    /**
     * Matches a chunk ending in a quote preceded by an odd number of backslashes, so the quote is
     * escaped and does not close the level: `b\"` matches and the level continues, while `b\\"`
     * does not and the level closes.
     */
    private static final Pattern ESCAPED_TERMINATING_QUOTE = Pattern.compile("(^|^.*[^\\\\])(\\\\\\\\)*\\\\\"$");

    /**
     * Enum valueOf throws when the constant is missing, so callers get null in that case and must
     * check before using the result.
     */
    public static synchronized Type.TypeID getTimestampNanoTypeId() {
        if(!testedTimestampNano) {
            try {
                timestampNano = Type.TypeID.valueOf("TIMESTAMP_NANO");
            } catch (Exception e) {
                logger.info("No TIMESTAMP_NANO found in this iceberg version");
            }
            // Set even when the lookup failed, so a missing constant is not looked up again.
            testedTimestampNano = true;
        }
        return timestampNano;
    }

    /**
     * Blank input (null, empty or whitespace) gives the empty namespace. Example: '"a.b".c' splits
     * into '"a', 'b"', 'c'; '"a' opens a quoted level, 'b"' closes it, and the rejoined '"a.b"'
     * unquotes to 'a.b', giving {a.b, c}.
     */
    public Namespace toNamespace(String namespace) {
        if (StringUtils.isBlank(namespace)) {
            return Namespace.empty();
        }

        // Namespace levels are delimited by a '.'
        // ex : "level1.level2.leaf"
        // Some levels may contain a '.' inside their name, so we accept that escaped by quoting,
        // with a '\' as the escape character. If we want a '"' inside the level (weird, but allowed
        // by the iceberg library), then it gets escaped by a '\"'.
        //   '"level.1"."le\".v""el2".leaf' ==> {'level.1', 'le".v""el2', 'leaf'}
        // Note : the escape character can't be the quote character for the parsing of that string.
        //        Escaping a '"' by another '"' makes the parsing difficult to do properly
        //        (consider the case '""level"' (the empty namespace, followed by '"level")
        //        compared to '"level""' (the namespace level '"level"'))
        String[] chunks = namespace.split("\\.");
        // split without a limit drops trailing empty chunks, so "a.b." gives {a, b}, while "a..b"
        // keeps an empty middle level.
        List<String> levels = new ArrayList<>();
        boolean insideQuotes = false;
        List<String> quotedLevel = new ArrayList<>();
        for (String chunk : chunks) {
            if (insideQuotes) {
                // The isEmpty check guards charAt for empty chunks left by consecutive dots inside
                // quotes; in '"a..b"' the empty chunk is just buffered and rejoined.
                if (!chunk.isEmpty() && chunk.charAt(chunk.length() - 1) == '"' && !ESCAPED_TERMINATING_QUOTE.matcher(chunk).matches()) {
                    // Level is complete
                    insideQuotes = false;
                    quotedLevel.add(chunk);
                    // Joining with "." puts back the dots that split removed from inside the
                    // quoted level.
                    String level = quotedLevel.stream().collect(Collectors.joining("."));
                    levels.add(unquoteLevel(level));
                    quotedLevel.clear();
                } else {
                    quotedLevel.add(chunk);
                }
            } else {
                if (chunk.startsWith("\"")) {
                    // The length check stops a lone '"' chunk from counting as both opening and
                    // closing; '".x"' splits into '"' and 'x"' and yields the level '.x'.
                    if (chunk.length() > 1 && chunk.charAt(chunk.length() - 1) == '"' && !ESCAPED_TERMINATING_QUOTE.matcher(chunk).matches()) {
                        // Level is quoted in only one chunk
                        levels.add(unquoteLevel(chunk));
                    } else {
                        insideQuotes = true;
                        quotedLevel.add(chunk);
                    }
                } else {
                    // Unquoted
                    // Note : Also catches quotes inside a level, which are not escaped
                    levels.add(chunk);
                }
            }
        }
        // Input ending inside a quoted level, such as '"a.b', cannot be parsed.
        if (insideQuotes) {
            throw new IllegalArgumentException("Unable to parse quoted namespace : " + namespace);
        }

        return Namespace.of(levels.toArray(new String[0]));
    }

    /**
     * Quoting is all or nothing: {a.b, c} renders as '"a.b"."c"' and {x, y} as 'x.y', in the
     * quoted form toNamespace reads.
     */
    public String namespaceToQuotedString(Namespace namespace) {
        List<String> levels = new ArrayList<>();
        boolean doQuote = false;
        for(String level : namespace.levels()) {
            // If any level contains a character needing quoting, then everything gets quoted
            if (NEED_QUOTING.matcher(level).find()) { doQuote = true; }
            levels.add(level);
        }
        if (doQuote) {
            return levels.stream().map(l -> quoteLevel(l)).collect(Collectors.joining("."));
        } else {
            return levels.stream().collect(Collectors.joining("."));
        }
    }

    /**
     * Wraps the level in quotes and escapes each inner quote, so le"v becomes "le\"v".
     */
    private String quoteLevel(String level) {
        return "\"" + level.replace("\"", "\\\"") + "\"";
    }

    /**
     * Drops the first and last characters without checking them, so callers pass only text that
     * starts and ends with a quote; each \" then goes back to ".
     */
    private String unquoteLevel(String level) {
        return level.substring(1, level.length()-1).replace("\\\"", "\"");
    }

    /**
     * Matches only the exact class name, so subclasses of that catalog are not recognised.
     */
    private static boolean isSnowflakeCatalog(SupportsNamespaces catalog) {
        // This method is used because otherwise we would need to know at compile-time that the SnowflakeCatalog
        // class was going to be on the classpath. To make it easier to compile DSS without the iceberg-snowflake
        // jar, this is used instead, which only introduces a dependency on the canonical name of the class.
        // That dependency still needs to be kept in sync.
        return catalog.getClass().getCanonicalName().equals("com.daltetra.dss.shadelibsnowflake.org.apache.iceberg.snowflake.SnowflakeCatalog");
    }

    /**
     * True only for the Snowflake catalog at the root or at database level, that is for namespaces
     * with fewer than two levels.
     */
    public static boolean isSnowflakeDatabaseNamespace(Catalog catalog, Namespace ns) {
        return catalog instanceof SupportsNamespaces nsCatalog && (isSnowflakeCatalog(nsCatalog) && ns.length() < 2);
    }

    // listNamespaces only lists the immediate sub-namespaces, not recursively
    public List<String> listNamespacesRecursively(SupportsNamespaces catalog) {
        List<String> ret = new ArrayList<>();

        // Results come depth first, each namespace followed by its descendants; for Snowflake the
        // top-level database names are left out, but their schemas are still listed through the
        // depth-1 call.
        for(Namespace namespace : catalog.listNamespaces()) {
            if (!isSnowflakeCatalog(catalog)) {
                ret.add(namespaceToQuotedString(namespace));
            }
            ret.addAll(listNamespacesRecursively(catalog, namespace, 1));
        }
        return ret;
    }

    //TODO: generalize those checks to other catalogs than glue
    private List<String> listNamespacesRecursively(SupportsNamespaces catalog, Namespace parent, int depth) {
        // Returns namespaces below parent as quoted strings; on a tolerated error it keeps
        // whatever was collected before the failure. Depth is 1 for children of the root and
        // increases by one per level.
        List<String> ret = new ArrayList<>();

        // With Snowflake, the call for a database at depth 1 lists its schemas, and the calls for
        // those schemas at depth 2 return here, so nothing below schema level is listed.
        if(isSnowflakeCatalog(catalog) && depth >= 2 ) {
            return ret; // Snowflake iceberg catalog is limited to 2 levels of namespace (databases.schemas)
        }

        if (parent.toString().contains("\u001f")) {
            // avoid recursing into namespaces containing a unit separator
            logger.warn("Namespace contains unit separator, not recursing");
            return ret;
        }

        // Only the last level is tested because the ancestors passed this check on earlier calls;
        // with the default pattern, "Sales" is still returned by the caller but its children are
        // not listed.
        if (catalog instanceof GlueCatalog && parent.length() > 0 && !ACCEPTED_GLUE_DATABASE.matcher(parent.level(parent.length() - 1)).matches()) {
            // avoid recursing into a namespace / namespace level that the Glue catalog will not accept
            logger.warn("Namespace will not be accepted by the glue catalog: " + parent.toString());
            return ret;
        }

        // Two spaces per depth level, used only to indent the log output.
        String indent = IntStream.range(0, depth).mapToObj(i -> "  ").collect(Collectors.joining());
        try {
            for (Namespace namespace : catalog.listNamespaces(parent)) {
                logger.info(indent + "Got sub namespace: " + namespace);
                ret.add(namespaceToQuotedString(namespace));
                ret.addAll(listNamespacesRecursively(catalog, namespace, depth+1));
            }
        } catch (ValidationException e) {
            // Each catch below swallows only errors whose message marks a known catalog limitation
            // and rethrows everything else unchanged.
            if (e.getMessage().matches(".*Cannot convert namespace .* to Glue database name.*")) {
                logger.warn("listNamespaces failed because : "+ e.getMessage());
            } else {
                throw e;
            }
        } catch (IllegalArgumentException e) {
            if (e.getMessage().contains("listNamespaces must be at either ROOT or DATABASE level")) {
                logger.warn("listNamespaces failed because : "+ e.getMessage());
            } else {
                throw e;
            }
        } catch (BadRequestException e) {
            // The null check is needed because contains would fail on a missing message.
            if (e.getMessage() != null && isErrorMessageAboutNotSupportedMultipartNamespaces(e.getMessage())) {
                logger.warn("Hierarchical namespaces aren't supported: " + ExceptionUtils.getMessageWithCauses(e));
            } else {
                throw e;
            }
        } catch (Exception e) {
            // Tolerate unlistable namespaces reported through an SQL compilation error
            String messageWithCauses = ExceptionUtils.getMessageWithCauses(e);
            // The message with causes is used because the matching text may sit on a wrapped cause
            // rather than on the outer exception.
            if (messageWithCauses.contains("Failed to list schemas for scope") && messageWithCauses.contains("SQL compilation error")) {
                logger.warn("Unlistable namespace " + parent.toString());
            } else throw(e);
        }
        return ret;
    }

    private boolean isErrorMessageAboutNotSupportedMultipartNamespaces(String message) {
        return message.contains("Multipart namespaces are not supported") || message.contains("does not support multipart namespace");
    }

    /**
     * Looks up each partition field's column by source field id and maps identity to an
     * exact-value dimension and year, month, day and hour to time dimensions; other transforms,
     * such as bucket or truncate, are logged and skipped. The scheme can therefore have fewer
     * dimensions than the spec, and it is empty for an unpartitioned table.
     */
    public PartitioningScheme inferPartitioningScheme(PartitionSpec icebergSpec, Schema icebergSchema) {
        PartitioningScheme scheme = new PartitioningScheme();
        for (PartitionField field: icebergSpec.fields()) {
            String column = icebergSchema.findColumnName(field.sourceId());
            switch (field.transform().toString()) {
                case "identity":
                    scheme.addDimension(new ExactValueDimension(column));
                    break;
                case "year":
                    scheme.addDimension(new TimeDimension(column, TimeDimension.Period.YEAR));
                    break;
                case "month":
                    scheme.addDimension(new TimeDimension(column, TimeDimension.Period.MONTH));
                    break;
                case "day":
                    scheme.addDimension(new TimeDimension(column, TimeDimension.Period.DAY));
                    break;
                case "hour":
                    scheme.addDimension(new TimeDimension(column, TimeDimension.Period.HOUR));
                    break;
                // others are not suitable for DSS
                default:
                    logger.info("Ignoring partition on " + column + " because the transform is not suitable for DSS " + field.transform().toString());
            }
        }
        return scheme;
    }

    /**
     * Example: "Orders" and "orders" become "\"Orders\"" and "\"orders\"", while "ORDERS" and an
     * already quoted name stay unchanged; the namespace is kept as is.
     */
    public TableIdentifier makeSnowflakeCompatible(TableIdentifier tableId) {
        String table = tableId.name();
        if (!table.startsWith("\"") && !StringUtils.equals(table,table.toUpperCase())) {
            // Not already quoted, and not upper case : quote it
            table = "\"" + table + "\"";
        }
        return TableIdentifier.of(tableId.namespace(), table);
    }

    /**
     * Lowercases only the table name; the namespace levels keep their case.
     */
    public TableIdentifier makeCaseInsensitive(TableIdentifier tableId) {
        String table = tableId.name();
        return TableIdentifier.of(tableId.namespace(), table.toLowerCase());
    }



    // Runs an action, possibly as an impersonated Hadoop user
    public interface ActionRunner {
        public <T> T doAs(PrivilegedExceptionAction<T> action) throws Exception;
    }

    /**
     * The impersonation service is fetched only when the handler asks for Hadoop impersonation,
     * and the && keeps isEnabled from being called on a null service. In every other case the
     * returned runner runs the action directly on the calling thread.
     */
    public ActionRunner getUgi(IcebergConnection conn, AuthCtx userCtx, String projectKey) throws DKUSecurityException, IOException  {
        UserGroupInformation ugiTmp;
        IcebergCatalogHandler handler = IcebergCatalogHandlers.getCatalogHandler(conn);
        IImpersonationResolverService impersonationResolverService = handler.impersonateHadoopUser() ? SpringUtils.getBean(IImpersonationResolverService.class) : null;
        if(handler.impersonateHadoopUser() && impersonationResolverService.isEnabled()) {
            // An authenticated user gets a proxy user for the resolved Hadoop user on top of the
            // login user; an auth source of NONE falls back to the process's current user.
            if(userCtx.getAuthSource() != AuthCtx.AuthSource.NONE) {
                UserImpersonationTarget impersonated = impersonationResolverService.getTargetUser(projectKey, userCtx);
                ugiTmp = UserGroupInformation.createProxyUser(impersonated.hadoopUser, UserGroupInformation.getLoginUser());

                // When using hive, the delegation token needs to reach the ugi
                if(conn.params.icebergCatalogType==IcebergConnection.IcebergCatalogType.HIVE) {
                    // The Hadoop properties go into a fresh Configuration so the renewer principal
                    // can be read from it, then the fetched metastore tokens are added to the
                    // proxy user. A failure is only logged, so the runner is still returned,
                    // without a token.
                    List<AbstractSQLConnection.CustomDatabaseProperty> hadoopProperties = handler.getHadoopProperties();
                    try {
                        Configuration conf = new Configuration();
                        hadoopProperties.stream().forEach(p -> conf.set(p.name, p.value));
                        String renewer = Master.getMasterPrincipal(conf);

                        List<SimpleKeyValue> properties = hadoopProperties.stream().map(p -> new SimpleKeyValue(p.name, p.value)).collect(Collectors.toList());
                        Credentials cred = new Credentials();
                        HadoopDelegationTokensGenerator.fetchHiveMetastoreDelegationToken(properties, ugiTmp, renewer, cred);
                        cred.getAllTokens().stream().forEach(ugiTmp::addToken);
                    } catch(Exception e) {
                        logger.warn("Unable to get metastore token", e);
                    }

                }
            } else {
                ugiTmp = UserGroupInformation.getCurrentUser();
            }

            // Aliasing for lambda
            UserGroupInformation ugi = ugiTmp;


            // ugi.doAs wraps checked exceptions in UndeclaredThrowableException; this unwraps them
            // back to the original Exception, and rethrows the wrapper when the cause is null or
            // an Error.
            ActionRunner h1 = new ActionRunner() {
                @Override
                public <T> T doAs(PrivilegedExceptionAction<T> action) throws Exception {
                    try {
                        return ugi.doAs(action);
                    } catch(UndeclaredThrowableException e) {
                        if(e.getCause()!=null && e.getCause() instanceof Exception) {
                            throw (Exception)e.getCause();
                        }
                        throw e;
                    }
                }
            };
            return h1;

        } else {
            // Without impersonation the action runs in the current security context, with no doAs.
            ActionRunner h1 = new ActionRunner() {
                @Override
                public <T> T doAs(PrivilegedExceptionAction<T> action) throws Exception {
                    return action.run();
                }
            };
            return h1;
        }
    }

    /**
     * Errors, runtime exceptions, IOException, InterruptedException and DKUSecurityException pass
     * through unchanged; any other checked exception is wrapped in an IOException that keeps it as
     * the cause.
     */
    public static <T> T runAsThrowingIOException(ActionRunner runner, PrivilegedExceptionAction<T> action) throws IOException, InterruptedException, DKUSecurityException {
        try {
            return runner.doAs(action);
        } catch(Error e) {
            // Errors should be thrown as is
            throw e;
        } catch(RuntimeException e) {
            // Runtime exception should be thrown as Runtime
            throw e;
        } catch(IOException | InterruptedException| DKUSecurityException e) {
            throw e;
        } catch(Exception e) {
            throw new IOException("Failed to run action", e);
        }
    }

    /**
     * Makes up to the configured number of attempts (10 by default) and returns on the first
     * success. Only CommitFailedException is retried, and any other exception from commit
     * propagates at once. The 50 ms pause also follows the last failed attempt. With 3 attempts
     * the log shows tries 0, 1 and 2 of 3, then an IOException is thrown whose cause is the most
     * recent commit failure; with zero or fewer attempts, nothing is committed and the cause is
     * null.
     */
    public static void commitWithRetry(SnapshotUpdate<?> update) throws IOException {
        int nbRetries = DKUApp.getParams().getIntParam("dku.iceberg.commitRetries", 10);
        CommitFailedException first = null;
        for(int i = 0 ; i < nbRetries ; i++) {
            try {
                update.commit();
                return;
            } catch(CommitFailedException e) {
                first = e;
                logger.warn("Commit failed (try " + i +" / " + nbRetries + "): "+ ExceptionUtils.getMessageWithCauses(e));
            }
            try {
                Thread.sleep(50); // Short pause before retrying
            } catch(InterruptedException e) {
                logger.warn("Interrupted in retry loop");
                break;
            } catch(Exception e) {
                logger.warn("Error in retry loop: " + ExceptionUtils.getMessageWithCauses(e));
                break;
            }
        }
        throw new IOException("Unable to commit operation", first);
    }

    /**
     * Never returns null: it tries the exact name first, then the lowercased name only when
     * checkCaseInsensitive is set, so "Date" finds a column named "date" on the second lookup;
     * otherwise it throws.
     */
    public static Types.NestedField getField(Schema icebergSchema, String name, boolean checkCaseInsensitive) {
        Types.NestedField field = icebergSchema.findField(name);
        if (field == null) {
            if(!checkCaseInsensitive) {
                throw new IllegalArgumentException("Dimension " + name + " not present in iceberg schema");
            } else {
                field = icebergSchema.findField(name.toLowerCase());
                if(field == null) {
                    throw new IllegalArgumentException("Dimension " + name + " not present in iceberg schema (neither normal nor lowercased)");
                }
            }
        }
        return field;
    }

    /**
     * Maps each lowercased name to the original name, only for columns that contain uppercase
     * letters; the map is empty when the connection is case sensitive. If "Ab" and "AB" both
     * exist, the later column wins the "ab" key.
     */
    public static Map<String, String> getColumnNameTranslations(IcebergDatasetHandler datasetHandler, Dataset dataset) {
        Map<String, String> columnNameTranslations = new HashMap<>();
        if (datasetHandler.getConnection().isCaseInsensitive()) {
            // Iceberg's column name is the lowercased version of the DSS column name, so we need to remap the
            // Iceberg one to the DSS column.
            for (SchemaColumn sc : dataset.getSchema().getColumns()) {
                String name = sc.getName();
                String lowercased = name.toLowerCase();
                if (!StringUtils.equals(name, lowercased)) {
                    columnNameTranslations.put(lowercased, name);
                }
            }
        }
        return columnNameTranslations;
    }


    /**
     * Static fields initialize in textual order, but the logger is only read inside method bodies,
     * which run after class initialization.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.iceberg.utils");
}
