/*
 * Base for every deployment configuration, deserialized polymorphically by its type tag into API
 * service or project subclasses. It keeps the target infrastructure id, tags, badges and three
 * version tags. Subclasses supply the deployment's key, published item and target, plus version
 * switching. verifyFields compares an edited deployment against its previous version and throws
 * when an immutable field has changed.
 */
package com.daltetra.dip.deployer.common.datamodel.config;

import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AzureMLAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SnowparkAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.StaticDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeployment;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.MultiNodeProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.SingleNodeProjectDeployment;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The type tag chosen when reading JSON decides which of the nine subclasses is built.
 */
@PolyJSON({
        @Mapping(type = "K8S", value = K8SAPIServiceDeployment.class),
        @Mapping(type = "STATIC", value = StaticDeployment.class),
        @Mapping(type = "AZURE_ML", value = AzureMLAPIDeployment.class),
        @Mapping(type = "DATABRICKS", value = DatabricksAPIDeployment.class),
        @Mapping(type = "SAGEMAKER", value = SageMakerAPIDeployment.class),
        @Mapping(type = "SNOWPARK", value = SnowparkAPIDeployment.class),
        @Mapping(type = "VERTEX_AI", value = VertexAIAPIDeployment.class),
        @Mapping(type = "PROJECT", value = SingleNodeProjectDeployment.class),
        @Mapping(type = "PROJECT_MULTI", value = MultiNodeProjectDeployment.class)
})
public abstract class AbstractDeployment {
    @JSON.FileTransient
    public String id;

    public String infraId;

    abstract public String getKey();
    abstract public String getPublishedItemId();
    abstract public String getTargetId();
    abstract public boolean hasPublishedItemAndPackageVersion(String publishedItemId, String packageVersion);
    abstract public void switchVersion(String newPackage);
    abstract public AbstractDeploymentBasicInfo basicInfoUnsafe();

    // The tags and badges collections start empty rather than null, so callers can add to them
    // without a null check.
    public Set<String> tags = new HashSet<>();
    public List<TypeBadge> typeBadges = new ArrayList<>();

    public VersionTag creationTag;
    public VersionTag versionTag;
    public VersionTag deploymentTag;

    protected AbstractDeployment() {}

    // versionTag starts as the same object as creationTag, while deploymentTag starts as a fresh
    // VersionTag.
    protected AbstractDeployment(String id, String infraId, VersionTag creationTag) {
        this.id = id;
        this.infraId = infraId;
        this.creationTag = creationTag;
        this.versionTag = creationTag;
        this.deploymentTag = new VersionTag();
    }

    // The base check covers only infraId. It dereferences oldDeployment, so that argument must be
    // non-null.
    public void verifyFields(AbstractDeploymentInfra infra, AbstractDeployment oldDeployment, boolean isDeployed) {
        verifyImmutableField(oldDeployment.infraId, this.infraId, "target infrastructure");
    }

    // Uses Objects.equals, so null to null passes and null to a value fails. String.valueOf prints
    // a null as "null" in the message.
    protected static void verifyImmutableField(Object oldField, Object newField, String fieldName) {
        if (!Objects.equals(oldField, newField)) {
            throw ErrorContext.iaef("The %s of a deployment cannot be modified (old value: %s, new value: %s)",
                    fieldName, String.valueOf(oldField), String.valueOf(newField));
        }
    }
}
