package com.daltetra.dip.docgen.helpers;

import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.UsersService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Text outputs for the common value kinds. A missing value gives an empty text.
 */
public class PlaceholderOutputFactory {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    /** "true" or "false", the values conditional placeholders compare with. */
    public static PlaceholderOutput.Text makeBoolean(boolean value) {
        return new PlaceholderOutput.Text(String.valueOf(value));
    }

    public static PlaceholderOutput.Text makeDate(Date date) {
        return new PlaceholderOutput.Text(date == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(date));
    }

    public static PlaceholderOutput.Text makeTextOutputMaybeNull(String text) {
        return new PlaceholderOutput.Text(StringUtils.defaultString(text));
    }

    public static PlaceholderOutput.Text textFromEnum(Enum<?> value) {
        return new PlaceholderOutput.Text(value == null ? "" : value.name());
    }

    /** The display name of the user, or the login if the user has none or is unknown. */
    public static PlaceholderOutput.Text makeUserDisplayName(String login) throws PlaceholderExpectedException {
        if (login == null) {
            return new PlaceholderOutput.Text("");
        }
        PublicUser user;
        try {
            user = SpringUtils.getBean(UsersService.class).getPublicUser(login);
        } catch (IOException e) {
            throw new PlaceholderExpectedException("Failed to read user " + login, e);
        }
        if (user == null || StringUtils.isBlank(user.displayName)) {
            return new PlaceholderOutput.Text(login);
        }
        return new PlaceholderOutput.Text(user.displayName);
    }
}
