/*
 * Chooses the SQLTableHashComputer that a SQL table dataset handler uses to detect content
 * changes, or none. create first resolves the effective strategy, where a missing or DEFAULT
 * dataset setting falls back to the connection's setting, then builds the matching computer from
 * the handler's dialect, metadata and raw config. It returns null for NONE, and also when a
 * computer constructor rejects the setup with IllegalArgumentException, so callers must accept
 * null. A warning is logged for a rejected custom query, and for a rejected last-modified strategy
 * only when the dataset chose it explicitly.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.ContentChangeDetectionStrategy;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.utils.DKULogger;

import java.util.Optional;

import javax.annotation.Nonnull;

final class SQLTableHashComputerFactory {
    public SQLTableHashComputerFactory(AbstractSQLTableDatasetHandler handler) {
        this.handler = handler;
    }

    public SQLTableHashComputer create() throws DKUSecurityException {
        ContentChangeDetectionStrategy effectiveStrategy = computeEffectiveContentChangeDetectionStrategy();
        try {
            switch (effectiveStrategy) {
                case USE_LAST_MODIFIED:
                    return new LastModifiedSQLTableHashComputer(handler.authCtx, handler.getDialect(), handler.getMeta(), handler.dataset);
                case CUSTOM_SQL_QUERY:
                    return new CustomSQLQuerySQLTableHashComputer(handler.dataset, handler.getDialect(), handler.rawAbstractConfig);
                case NONE:
                    // DEFAULT never reaches this switch because it is always resolved to
                    // USE_LAST_MODIFIED or NONE first.
                    return null;
                default:
                    throw new IllegalStateException("Unexpected value: " + effectiveStrategy);
            }
        } catch (IllegalArgumentException e) {
            if (shouldWarnOnUnsupportedContentChangeDetectionStrategy(effectiveStrategy)) {
                logger.warnV("Ignoring unsupported content change detection strategy %s for dataset %s: %s",
                        effectiveStrategy.name(), handler.dataset.getFullName(), e.getMessage());
            }
            return null;
        }
    }

    @Nonnull
    private ContentChangeDetectionStrategy computeEffectiveContentChangeDetectionStrategy()
            throws DKUSecurityException {
        // A null dataset setting is handled exactly like DEFAULT.
        ContentChangeDetectionStrategy datasetStrategy =
                Optional.ofNullable(handler.rawAbstractConfig.contentChangeDetectionStrategy)
                        .orElse(ContentChangeDetectionStrategy.DEFAULT);
        // If inherit from the connection, retrieve the default setting of the connection
        if (datasetStrategy == ContentChangeDetectionStrategy.DEFAULT) {
            AbstractSQLConnection.ContentChangeDetectionStrategy connectionStrategy =
                    handler.getDSSConnection().getParams().contentChangeDetectionStrategy;
            // equals is called on the constant, so a null connection setting is allowed and, like
            // any value other than USE_LAST_MODIFIED, becomes NONE.
            datasetStrategy =
                    AbstractSQLConnection.ContentChangeDetectionStrategy.USE_LAST_MODIFIED.equals(connectionStrategy)
                            ? ContentChangeDetectionStrategy.USE_LAST_MODIFIED
                            : ContentChangeDetectionStrategy.NONE;
        }
        return datasetStrategy;
    }

    private boolean shouldWarnOnUnsupportedContentChangeDetectionStrategy(
            ContentChangeDetectionStrategy effectiveContentChangeDetectionStrategy) {
        switch (effectiveContentChangeDetectionStrategy) {
            case NONE:
            case DEFAULT:
                return false;
            case USE_LAST_MODIFIED:
                // Inherited last-modified detection fails quietly, so datasets that never asked
                // for it do not log on every create.
                return !usesInheritedOrDefaultContentChangeDetectionStrategy();
            case CUSTOM_SQL_QUERY:
                return true;
            default:
                // Unreachable while the enum has only the four values handled above.
                throw new IncompatibleClassChangeError();
        }
    }

    private boolean usesInheritedOrDefaultContentChangeDetectionStrategy() {
        // Reads the raw dataset setting again, not the resolved one, to tell an explicit choice
        // from an inherited one.
        ContentChangeDetectionStrategy strategy = handler.rawAbstractConfig.contentChangeDetectionStrategy;
        return strategy == null || strategy == ContentChangeDetectionStrategy.DEFAULT;
    }

    private final AbstractSQLTableDatasetHandler handler;

    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.sql.hash");

}
