/*
 * Supplies interaction-log handling for one OpenTelemetry receiver agent. The schema template
 * comes from OpenTelemetryInteractionLogMapper, and the schema mode is always DAM_OPENTELEMETRY.
 * Usage extraction for each row is delegated to MiraTraceUsageExtractor. Each extraction call
 * passes the agent's own pricingProviderId as the default provider, the configured provider ids
 * fixed at construction, and the keys of the trace and original-trace columns.
 * OpenTelemetryReceiverMiraInfra.createInteractionLogHandler builds this handler and fills in that
 * provider list.
 */
package com.daltetra.dip.mira.infras.opentelemetry;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.MiraTraceUsageExtractor;
import com.daltetra.dip.mira.opentelemetry.OpenTelemetryInteractionLogMapper;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;

import java.util.List;

public final class OpenTelemetryInteractionLogHandler extends BaseInteractionLogHandler {

    /**
     * The agent's pricingProviderId is read on each extraction call, not copied here, so later
     * changes to that public field reach this handler.
     */
    private final OpenTelemetryReceiverKnownAgent agent;
    private final List<String> configuredPricingProviderIds;

    public OpenTelemetryInteractionLogHandler(OpenTelemetryReceiverKnownAgent agent,
                                              List<String> configuredPricingProviderIds) {
        this.agent = agent;
        this.configuredPricingProviderIds = configuredPricingProviderIds;
    }

    @Override
    public Schema getSchemaTemplate() {
        return OpenTelemetryInteractionLogMapper.getSchemaTemplate();
    }

    @Override
    public AbstractMiraInfra.InteractionLogSchemaMode getSchemaMode() {
        return AbstractMiraInfra.InteractionLogSchemaMode.DAM_OPENTELEMETRY;
    }

    @Override
    public MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory columnFactory) {
        return MiraTraceUsageExtractor.extractInteractionUsageFromTraceColumnsWithDefaultProvider(
                row,
                columnFactory,
                agent.pricingProviderId,
                configuredPricingProviderIds,
                DamCommonColumn.TRACE.key,
                DamCommonColumn.ORIGINAL_TRACE.key);
    }
}
