/*
 * Carries a sign-off's target status and two optional extras: the users to notify and whether to
 * reload configuration on reset.
 */
package com.daltetra.gh.core.models.api;

import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffUserAndGroupId;

import java.util.Set;

import org.jspecify.annotations.Nullable;

public class SignoffUpdateStatus {

    public Signoff.SignoffStatus targetStatus;

    @Nullable
    public Set<SignoffUserAndGroupId> usersToSendEmailTo;

    /**
     * A boxed Boolean, so null is distinct from false here.
     */
    @Nullable
    public Boolean reloadConfForReset;

}
