/*
 * Reads and writes persisted signoff state through two DAOs: one holds the signoffs of each
 * artifact and the other holds the signoff configurations of each blueprint version. Every public
 * method is marked @GHMandatoryTransaction, and both whole-record store methods return the record
 * re-read after writing. storeSignoffConfiguration routes through
 * storeBlueprintVersionSignoffConfigurations, so the choice between creating and updating a
 * container is made in one place.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.gh.core.models.signoff.ArtifactSignoffs;
import com.daltetra.gh.core.models.signoff.BlueprintVersionSignoffConfigurations;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationHolder;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationId;
import com.daltetra.gh.core.services.utils.GHMandatoryTransaction;
import com.daltetra.gh.core.storage.signoff.IArtifactSignoffsDAO;
import com.daltetra.gh.core.storage.signoff.IBlueprintVersionSignoffConfigurationsDAO;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SignoffsDataService implements ISignoffsDataService {
    @Autowired
    private IArtifactSignoffsDAO artifactSignoffsDAO;

    @Autowired
    private IBlueprintVersionSignoffConfigurationsDAO blueprintVersionSignoffConfigurationsDAO;

    @Override
    @GHMandatoryTransaction
    public ArtifactSignoffs getArtifactSignoffs(String artifactId) throws IOException {
        return artifactSignoffsDAO.getMandatory(artifactId);
    }

    @Override
    @GHMandatoryTransaction
    public ArtifactSignoffs storeArtifactSignoffs(ArtifactSignoffs artifactSignoffs) throws IOException {
        artifactSignoffsDAO.save(artifactSignoffs);
        // Re-reads after saving so the caller gets what the DAO stored rather than the object it
        // passed in.
        return getArtifactSignoffs(artifactSignoffs.artifactId);
    }

    @Override
    @GHMandatoryTransaction
    public List<ArtifactSignoffs> fastListArtifactSignoffsContaining(String token) throws IOException {
        // SignoffsEventService passes a deleted login, role, group or key id here and then applies
        // its own predicate to each returned record.
        return artifactSignoffsDAO.listByJsonContainingJsonToken(token);
    }

    @Override
    @GHMandatoryTransaction
    public List<BlueprintVersionSignoffConfigurations> listBlueprintVersionSignoffConfigurations() throws IOException {
        return blueprintVersionSignoffConfigurationsDAO.list();
    }

    @Override
    @GHMandatoryTransaction
    public BlueprintVersionSignoffConfigurations storeBlueprintVersionSignoffConfigurations(
            BlueprintVersionSignoffConfigurations blueprintVersionSignoffConfigurations
    ) throws IOException {
        // Whether a record already exists for the blueprint version id decides between save and
        // create.
        if (blueprintVersionSignoffConfigurationsDAO.exists(blueprintVersionSignoffConfigurations.blueprintVersionId)) {
            blueprintVersionSignoffConfigurationsDAO.save(blueprintVersionSignoffConfigurations);
        } else {
            blueprintVersionSignoffConfigurationsDAO.create(blueprintVersionSignoffConfigurations);
        }

        // Reads back by blueprint version id so the returned object reflects the stored record.
        return blueprintVersionSignoffConfigurationsDAO.getMandatory(blueprintVersionSignoffConfigurations.blueprintVersionId);
    }

    @Override
    @GHMandatoryTransaction
    public void storeSignoffConfiguration(SignoffConfiguration signoffConfiguration, boolean isNew) throws IOException {
        // Gets the container for the configuration's blueprint version, or a fresh one with only
        // that id set when none is stored yet.
        BlueprintVersionSignoffConfigurations configurations = blueprintVersionSignoffConfigurationsDAO.getOrNull(signoffConfiguration.id.blueprintVersionId);
        if (configurations == null) {
            configurations = new BlueprintVersionSignoffConfigurations();
            configurations.blueprintVersionId = signoffConfiguration.id.blueprintVersionId;
        }
        // The holder's stepId is copied from the configuration id, which keeps the holder and its
        // configuration on the same step.
        configurations.addSignoffConfigurationHolder(new SignoffConfigurationHolder().setStepId(signoffConfiguration.id.stepId).setSignoffConfiguration(signoffConfiguration));
        // Delegating here lets the exists check choose create for a new container and save for an
        // existing one.
        storeBlueprintVersionSignoffConfigurations(configurations);
    }

    @Override
    @GHMandatoryTransaction
    public SignoffConfiguration getSignoffConfiguration(SignoffConfigurationId id) throws IOException {
        BlueprintVersionSignoffConfigurations configurations = blueprintVersionSignoffConfigurationsDAO.getOrNull(id.blueprintVersionId);
        // Returns null when the blueprint version has no container or when no configuration in it
        // has the step id.
        return configurations == null ? null : configurations.findSignoffConfigurationByStepId(id.stepId).orElse(null);
    }
}
