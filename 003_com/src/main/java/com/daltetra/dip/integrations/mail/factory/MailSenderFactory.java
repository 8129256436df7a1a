/*
 * Maps a channel's type string to the mail sender that handles it, and reads the channel
 * configuration as that sender's configuration class. createMailSender first checks the user's
 * right to use the channel. createMailSenderWithoutPermissionCheck skips that check, so its
 * callers must ensure it.
 */
package com.daltetra.dip.integrations.mail.factory;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.mail.AWSMailSender;
import com.daltetra.dip.integrations.mail.AbstractMailSender;
import com.daltetra.dip.integrations.mail.MicrosoftGraphMailSender;
import com.daltetra.dip.integrations.mail.SMTPSender;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IntegrationChannelPermissionsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds the sender matching the type of a mail channel.
 */
@Service
public class MailSenderFactory {
    @Autowired private IntegrationChannelPermissionsService integrationChannelPermissionsService;

    /**
     * Fails unless the user may use the channel.
     */
    public AbstractMailSender createMailSender(AuthCtx authCtx, IntegrationChannel channel) throws DKUSecurityException {
        // The check runs before anything is built, so a refused call creates no sender and reads
        // no configuration.
        integrationChannelPermissionsService.checkIntegrationChannelUse(authCtx, channel);
        return createMailSenderWithoutPermissionCheck(channel);
    }

    public AbstractMailSender createMailSenderWithoutPermissionCheck(IntegrationChannel channel) {
        String type = channel.getType();
        // The constant comes first in equals, so a null type matches no branch and ends in the
        // IllegalArgumentException rather than a NullPointerException.
        if (AWSMailSender.CHANNEL_META.getType().equals(type)) {
            return new AWSMailSender(channel.getConfigurationAs(AWSMailSender.AWSChannelConfiguration.class));
        } else if (SMTPSender.CHANNEL_META.getType().equals(type)) {
            return new SMTPSender(channel.getConfigurationAs(SMTPSender.SMTPIntegrationChannelConfiguration.class));
        } else if (MicrosoftGraphMailSender.CHANNEL_META.getType().equals(type)) {
            return new MicrosoftGraphMailSender(channel.getConfigurationAs(MicrosoftGraphMailSender.MicrosoftGraphChannelConfiguration.class));
        } else {
            // A new mail channel type needs its own branch above, or it ends up here.
            throw new IllegalArgumentException("Unknown mail messaging channel type: " + type);
        }
    }
}
