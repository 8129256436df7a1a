/*
 * Works out the mail recipient for an agent's owner, falling back to a given address when the
 * owner yields none. resolve loads the agent in a read transaction and passes its owner to
 * resolveOwner. resolveOwner gathers addresses from the owning user or from the enabled members of
 * the owning group. isUsableEmail is the check applied both to user emails and to the fallback.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.security.UserOrGroupRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraOwnerMailService {
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private UsersService usersService;
    @Autowired private TransactionService transactionService;

    /**
     * NO_OWNER means neither a user nor a group is set; NO_OWNER_EMAIL means an owner is set but
     * gave no usable address.
     */
    public enum Reason {NO_OWNER, NO_OWNER_EMAIL}
    /**
     * reason is null exactly when owner addresses were found, and fallbackUsed is true only when a
     * fallback became the recipient.
     */
    public record Resolution(@Nullable String recipient, @Nullable Reason reason, boolean fallbackUsed) {}

    public Resolution resolve(String infraName, String agentId, @Nullable String fallbackRecipient)
            throws Exception {
        try (var transaction = transactionService.retrieveOrBeginRead()) {
            // A missing agent is treated the same as an agent with no owner.
            KnownAgent agent = agentsDAO.getOrNullUnsafe(infraName, agentId);
            return resolveOwner(agent == null ? null : agent.agentOwner, fallbackRecipient);
        }
    }

    public Resolution resolveOwner(@Nullable UserOrGroupRef owner, @Nullable String fallbackRecipient) throws Exception {
        try (var transaction = transactionService.retrieveOrBeginRead()) {
            Reason reason = owner == null || (StringUtils.isBlank(owner.user) && StringUtils.isBlank(owner.group))
                ? Reason.NO_OWNER : Reason.NO_OWNER_EMAIL;
            // Keeps first-seen order and drops duplicates, so two group members who share an
            // address yield it once.
            Set<String> addresses = new LinkedHashSet<>();
            if (owner != null) {
                // A set user takes precedence, so the group is ignored even if that user yields no
                // usable address; a group is used only if it exists.
                if (StringUtils.isNotBlank(owner.user)) {
                    addEmail(addresses, usersService.getInternalUserOrNullUnsafe(owner.user));
                } else if (StringUtils.isNotBlank(owner.group) && usersService.getGroup(owner.group) != null) {
                    for (var user : usersService.listUsersInternalUnsafeEnabledOnlyForGroup(owner.group)) {
                        addEmail(addresses, user);
                    }
                }
            }
            // Several addresses are joined with a comma and a space into one recipient string.
            if (!addresses.isEmpty()) return new Resolution(String.join(", ", addresses), null, false);
            // A blank fallback becomes null and gives a Resolution with no recipient; a non-blank
            // fallback that fails isUsableEmail throws instead of being returned.
            String fallback = StringUtils.trimToNull(fallbackRecipient);
            if (fallback != null && !isUsableEmail(fallback)) throw new IllegalArgumentException("Invalid fallback email address");
            return new Resolution(fallback, reason, fallback != null);
        }
    }

    private static void addEmail(Set<String> addresses, UsersDAO.@Nullable User user) {
        // Skips disabled users and unusable emails; the stored address is trimmed.
        if (user != null && user.enabled && isUsableEmail(user.email)) addresses.add(user.email.trim());
    }

    /**
     * Accepts only a single non-group address that parses and validates strictly. A
     * comma-separated list parses to several addresses and is rejected, as is any text containing
     * a CR or LF.
     */
    public static boolean isUsableEmail(@Nullable String email) {
        if (StringUtils.isBlank(email)) return false;
        try {
            InternetAddress[] addresses = InternetAddress.parse(email.trim(), true);
            if (addresses.length != 1 || addresses[0].isGroup()) return false;
            addresses[0].validate();
            return !email.contains("\r") && !email.contains("\n");
        } catch (AddressException invalidEmail) {
            return false;
        }
    }
}
