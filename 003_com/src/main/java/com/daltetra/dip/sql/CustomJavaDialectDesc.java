/*
 * Holds the settings of a custom SQL dialect as public fields, each starting at a fixed default
 * that callers may overwrite.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.utils.JSON;

public class CustomJavaDialectDesc {
    /**
     * Only this field carries the JSON.FileTransient annotation.
     */
    @JSON.FileTransient
    public String id;
    public DkuComponentMetadata meta;
    /**
     * Holds the dialect's class name as a plain string, and nothing here checks that it is set.
     */
    public String dialectClass;
    /**
     * Both length limits start at -1 rather than a real length, so an unset limit can be told
     * apart from any positive one.
     */
    public int maxPossibleVarcharLen = -1;
    public int identifiersMaxLength = -1;
    public boolean supportsCommitAndRollback = false;
    public String identifierQuoteChar;
    public String stringQuoteChar;
    public boolean needsDoubleNormalization = true;
    public boolean supportsCTEs = true;
    public boolean requiresColumnNamesInCTEs = true;
    public String useUTCTimezoneCommand;
    public boolean hasCaseInsensitiveColumns = false;
    public boolean supportsGreatest = true;
    public boolean isNaturalJoinImplicitlyInner = false;
    public boolean needsToHaveTrailingSemicolonsRemoved = true;
    public SQLDialect.DefaultUnquotedCase defaultUnquotedCase = SQLDialect.DefaultUnquotedCase.LOWER;
    public SQLDialect.NaturalJoinSupport naturalJoinSupport = SQLDialect.NaturalJoinSupport.ALL;
    public boolean isSchemaAware = true;
    public boolean knowsHowToFailIfInvalidColumnIdentifier = false;
    public boolean supportsInDatabaseCharts = false;
}
