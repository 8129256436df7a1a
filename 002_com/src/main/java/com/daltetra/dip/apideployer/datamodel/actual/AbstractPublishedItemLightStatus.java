/*
 * Holds a lightweight status view of a published item: its published packages, its deployments,
 * its infrastructures and the caller's admin, deploy and write flags. Two nested subclasses
 * specialise it, one for projects and one for API services. The project subclass also merges the
 * type badges of all its deployments into one set at construction time. The three flags are
 * private and are set only by the constructor.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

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
     * Package-private, so only code in this package can build one, including the two nested
     * subclasses. The lists are stored as the references passed in.
     */
    AbstractPublishedItemLightStatus(List<PublishedPackageInfo> packages, List<? extends AbstractDeploymentBasicInfo> deployments, List<AbstractInfraBasicInfo> infras, boolean isAdmin, boolean canDeploy, boolean canWrite) {
        this.packages = packages;
        this.deployments = deployments;
        this.infras = infras;
        this.canDeploy = canDeploy;
        this.canWrite = canWrite;
        this.isAdmin = isAdmin;
    }

    public static class PublishedProjectLightStatus extends AbstractPublishedItemLightStatus {
        public AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo projectBasicInfo;
        public Set<TypeBadge> typeBadges;

        public PublishedProjectLightStatus(List<PublishedPackageInfo> packages, List<? extends AbstractDeploymentBasicInfo> deployments, List<AbstractInfraBasicInfo> infras, AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo projectBasicInfo, boolean isProjectAdmin, boolean canDeploy, boolean canWrite) {
            super(packages, deployments, infras, isProjectAdmin, canDeploy, canWrite);
            this.projectBasicInfo = projectBasicInfo;
            // Each deployment is cast to ProjectDeploymentBasicInfo, so a list holding any other
            // deployment subtype throws ClassCastException here. Badges repeated across
            // deployments collapse in the Set. An empty deployment list gives an empty set.
            typeBadges = deployments.stream()
                    .map(deployment -> (AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo) deployment)
                    .flatMap(deployment -> deployment.typeBadges.stream())
                    .collect(Collectors.toSet());
        }
    }

    public static class PublishedAPIServiceLightStatus extends AbstractPublishedItemLightStatus {
        /**
         * Package-private, unlike the public fields of the project subclass.
         */
        AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo serviceBasicInfo;

        public PublishedAPIServiceLightStatus(List<PublishedPackageInfo> packages, List<? extends AbstractDeploymentBasicInfo> deployments, List<AbstractInfraBasicInfo> infras, AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo serviceBasicInfo, boolean isServiceAdmin, boolean canDeploy, boolean canWrite) {
            super(packages, deployments, infras, isServiceAdmin, canDeploy, canWrite);
            this.serviceBasicInfo = serviceBasicInfo;
        }
    }
}
