package com.daltetra.dip.integrations.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * A mail sent as is through a mail channel, for example from the public API: addresses, subject
 * and body. The body is HTML unless plainText is set. A null sender lets the channel choose.
 */
public class Mail {
    public String from;
    public List<String> to = new ArrayList<>();
    public List<String> cc = new ArrayList<>();
    public List<String> bcc = new ArrayList<>();
    public String subject;
    public String body;
    public boolean plainText;
}
