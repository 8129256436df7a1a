/*
 * Bundles a published item's packages, deployments and infrastructures with the caller's admin,
 * deploy and write flags into one status object. Two nested subclasses add the item-specific basic
 * info: one for API services and one for projects. The shared constructor is package-private, so
 * only code in this package, such as these nested classes, can build one. The project variant also
 * gathers the type badges of all its deployments into a single set during construction.
 */
package com.daltetra.dip.deployer.common.datamodel.actual;

import com.daltetra.dip.badges.TypeBadge;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class AbstractPublishedItemLightStatus {
    public List<PublishedPackageInfo> packages;
    public List<? extends AbstractDeploymentBasicInfo> deployments;
    public List<AbstractInfraBasicInfo> infras;

    private boolean isAdmin;
    private boolean canDeploy;
    private boolean canWrite;

    /**
     * The lists are stored as the same references passed in, not copied, so later changes to them
     * by the caller show through here.
     */
    AbstractPublishedItemLightStatus(List<PublishedPackageInfo> packages, List<? extends AbstractDeploymentBasicInfo> deployments, List<AbstractInfraBasicInfo> infras, boolean isAdmin, boolean canDeploy, boolean canWrite) {
        this.packages = packages;
        this.deployments = deployments;
        this.infras = infras;
        this.canDeploy = canDeploy;
        this.canWrite = canWrite;
        this.isAdmin = isAdmin;
    }

    public static class PublishedAPIServiceLightStatus extends AbstractPublishedItemLightStatus {
        AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo serviceBasicInfo;
        public PublishedAPIServiceLightStatus(List<PublishedPackageInfo> packages,
                                              List<? extends AbstractDeploymentBasicInfo> deployments,
                                              List<AbstractInfraBasicInfo> infras,
                                              AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo serviceBasicInfo,
                                              boolean isServiceAdmin,
                                              boolean canDeploy,
                                              boolean canWrite) {
            // The service-level admin flag is passed on as the generic isAdmin flag.
            super(packages, deployments, infras, isServiceAdmin, canDeploy, canWrite);
            this.serviceBasicInfo = serviceBasicInfo;
        }
    }

    public static class PublishedProjectLightStatus extends AbstractPublishedItemLightStatus {
        public AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo projectBasicInfo;
        public Set<TypeBadge> typeBadges;

        public PublishedProjectLightStatus(List<PublishedPackageInfo> packages,
                                           List<? extends AbstractDeploymentBasicInfo> deployments,
                                           List<AbstractInfraBasicInfo> infras,
                                           AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo projectBasicInfo,
                                           boolean isProjectAdmin,
                                           boolean canDeploy,
                                           boolean canWrite) {
            // The shared fields are set first, then the project info, then the badges derived from
            // the deployments.
            super(packages, deployments, infras, isProjectAdmin, canDeploy, canWrite);
            this.projectBasicInfo = projectBasicInfo;
            // Every deployment is cast to ProjectDeploymentBasicInfo, so a deployment of another
            // subtype throws ClassCastException here, and a null list throws NullPointerException.
            // Badges are merged into a set, so duplicates collapse: deployments with badges {A, B}
            // and {B} give {A, B}.
            this.typeBadges = deployments.stream()
                    .map(deployment -> ((AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo) deployment))
                    .flatMap(deployment ->  deployment.typeBadges.stream())
                    .collect(Collectors.toSet());
        }
    }
}
