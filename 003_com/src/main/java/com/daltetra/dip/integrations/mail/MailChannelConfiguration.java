package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.integrations.IntegrationChannelParams;
import com.daltetra.dip.security.AuthCtx;

import org.apache.commons.lang.StringUtils;

/**
 * The settings shared by every mail channel: the sender the channel imposes, if any, and whether
 * mails go out under the address of the user who sends them.
 */
public abstract class MailChannelConfiguration implements IntegrationChannelParams {
    public String sender;
    public boolean useCurrentUserAsSender;

    /**
     * The From address of a mail sent through this channel. With useCurrentUserAsSender, the
     * sending user's address when known. Otherwise the sender set on the channel, then the one
     * asked for by the caller, then the studio address.
     */
    public String computeFromField(AuthCtx authCtx, String requestedSender, String dssEmail) {
        if (useCurrentUserAsSender && authCtx != null && StringUtils.isNotBlank(authCtx.getUserEmail())) {
            return authCtx.getUserEmail();
        }
        if (StringUtils.isNotBlank(sender)) {
            return sender;
        }
        return StringUtils.isNotBlank(requestedSender) ? requestedSender : dssEmail;
    }
}
