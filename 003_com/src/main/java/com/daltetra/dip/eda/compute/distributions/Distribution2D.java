/*
 * Declares the two-variable distribution families in the same two-level pattern: Distribution2D
 * subclasses name a family, FittedDistribution2D subclasses hold fitted values, and both map
 * "kde_2d" and "joint_normal" to their classes.
 */
package com.daltetra.dip.eda.compute.distributions;

import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

@PolyJSON({
        @Mapping(value = KDE2D.class, type="kde_2d"),
        @Mapping(value = JointNormal.class, type="joint_normal")
})
@UIModel
public abstract class Distribution2D extends ImmutableValueObject {

    @PolyJSON({
            @Mapping(value = KDE2D.FittedKDE2D.class, type="kde_2d"),
            @Mapping(value = JointNormal.FittedJointNormal.class, type="joint_normal")
    })
    @UIModel
    public static abstract class FittedDistribution2D extends ImmutableValueObject {

    }
}
