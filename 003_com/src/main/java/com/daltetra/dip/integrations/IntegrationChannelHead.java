package com.daltetra.dip.integrations;

/**
 * What the public API shows of a messaging channel: its id and type and, for a mail channel, its
 * sender and the family "mail".
 */
public class IntegrationChannelHead {
    public String id;
    public String type;
    public String sender;
    public String family;
}
