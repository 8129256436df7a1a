/*
 * Compares the stored version tag with the incoming one to decide whether a save may go ahead. It
 * also reports the version gap, and who last changed the stored version and when, looking that
 * author up through the users service.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.security.model.PublicUser;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConflictCheckService {
    @Autowired
    private UsersService usersService;

    public VersionTag.ConflictCheckResult checkConflict(VersionTag existingTag, VersionTag newTag) throws IOException {
        VersionTag.ConflictCheckResult ccr = new VersionTag.ConflictCheckResult();

        if (existingTag == null) {
            ccr.canBeSaved = true;
            ccr.delta = 1;
        } else if(newTag == null) {
            // An incoming save with no tag is refused, and delta is the stored version plus one,
            // so stored 4 gives 5.
            ccr.canBeSaved = false;
            ccr.delta = existingTag.versionNumber + 1;
        } else {
            ccr.canBeSaved = existingTag.versionNumber == newTag.versionNumber; // otherwise conflict, whichever of the two versions is higher
            // Stored 5 against incoming 3 gives delta 2, while stored 3 against incoming 5 gives
            // -2.
            ccr.delta = existingTag.versionNumber - newTag.versionNumber;
        }
        if(existingTag != null) {
            String login = existingTag.getLastAuthor();
            PublicUser pu = usersService.getPublicUser(login);
            ccr.lastModifiedBy = pu;
            ccr.lastModifiedOn = existingTag.getLastModifiedOn();
        }

        return ccr;
    }


}
