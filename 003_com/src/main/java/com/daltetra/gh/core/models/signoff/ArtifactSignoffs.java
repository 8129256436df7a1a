/*
 * Holds the signoffs of one artifact for the UI model, each tied to a step id. A visitor walks
 * every signoff before the holder itself. Lookups by step id return the first match, either as an
 * Optional or as a mandatory result that fails validation when absent.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.core.visitors.IArtifactSignoffsVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@UIModel
public class ArtifactSignoffs {

    public String artifactId;
    public List<Signoff> signoffs = new ArrayList<>();


    public void accept(IArtifactSignoffsVisitor visitor) {
        signoffs.forEach(signoff -> signoff.accept(visitor));
        visitor.visit(this);
    }

    /**
     * If several signoffs share a step id, only the first in list order is returned;
     * StringUtils.equals also matches a null stepId to signoffs whose stepId is null.
     */
    public Optional<Signoff> findSignoffByStepId(String stepId) {
        return signoffs.stream()
                .filter(it -> StringUtils.equals(it.stepId, stepId))
                .findFirst();
    }

    public Signoff findMandatorySignoffByStepId(String stepId) {
        Optional<Signoff> signoff = findSignoffByStepId(stepId);
        // The validation message names the missing step id; get is only reached once this check
        // has passed.
        ValidatorUtils.validateThat(signoff.isPresent(), "Cannot find step '%s'", stepId);
        return signoff.get();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArtifactSignoffs that = (ArtifactSignoffs) o;
        return Objects.equals(artifactId, that.artifactId) &&
                Objects.equals(signoffs, that.signoffs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactId, signoffs);
    }
}
