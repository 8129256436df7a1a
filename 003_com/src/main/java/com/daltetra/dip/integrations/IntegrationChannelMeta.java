package com.daltetra.dip.integrations;

/**
 * Describes one type of integration channel: its type key, the params class its configuration is
 * read and written as, and the type of the integrations that pair with channels of this type.
 */
public interface IntegrationChannelMeta {
	public String getType();
	public Class<? extends IntegrationChannelParams> paramsClass();
	public String getAssociatedIntegrationType();
}
