/*
 * Resolves who the data steward of a serialized dataset is, either as a login string or as a
 * PublicUser looked up through UsersService. A non-blank steward set on the dataset wins; the
 * default steward is the last author in the dataset's creation tag, or null when there is no
 * creation tag. The _safe variant turns lookup IOExceptions into a logged warning and a null
 * result.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.services.UsersService;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataStewardService {

    @Autowired
    private UsersService usersService;

    /**
     * Returns the explicit steward when it is non-blank (not null, empty or whitespace-only);
     * otherwise falls back to the creation tag's last author, so the result is null when neither
     * is available.
     */
    public static @Nullable String getDataStewardLoginOrDefault(SerializedDataset sd) {
        final String dataSteward = sd.getDataSteward();
        return StringUtils.isNotBlank(dataSteward) ? dataSteward : getDefaultDataStewardLogin(sd);
    }

    public @Nullable PublicUser getDataStewardUser(SerializedDataset sd) throws IOException {
        final String dataSteward = sd.getDataSteward();
        // Unlike getDataStewardLoginOrDefault, there is no fallback here: a blank steward yields
        // null without calling usersService.
        return StringUtils.isNotBlank(dataSteward) ? usersService.getPublicUser(dataSteward) : null;
    }

    public static @Nullable String getDefaultDataStewardLogin(SerializedDataset sd) {
        return sd.creationTag == null ? null : sd.creationTag.getLastAuthor();
    }

    public @Nullable PublicUser getDefaultDataStewardUser(SerializedDataset sd) throws IOException {
        final String dsLogin = getDefaultDataStewardLogin(sd);
        if (dsLogin == null) {
            return null;
        }
        return usersService.getPublicUser(dsLogin);
    }

    /**
     * Catches IOException from the user lookup and logs a warning with the dataset's full name, so
     * callers get null both when there is no default steward and when the lookup fails.
     */
    public @Nullable PublicUser getDefaultDataStewardUser_safe(SerializedDataset sd) {
        try {
            return getDefaultDataStewardUser(sd);
        } catch (IOException e) {
            logger.warn("Unable to dataset steward info for " + sd.getFullName(), e);
            return null;
        }
    }

    static Logger logger = Logger.getLogger("dku.datasets.data-steward");
}
