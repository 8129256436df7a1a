/*
 * Mutable settings for a two-axis matrix chart: a name and a min/max range for each axis (0 to 100
 * by default) and three zones, each with a name, a background color and a point color. accept
 * hands the settings to a matrix settings visitor.
 */
package com.daltetra.gh.core.models.search;

import com.daltetra.gh.core.visitors.IArtifactMatrixSettingsVisitor;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class ArtifactMatrixChartSettings {
    public String xAxisName;
    /**
     * Boxed Integer, so the value can be set to null despite the default.
     */
    public Integer xMinValue = 0;
    public Integer xMaxValue = 100;

    public String yAxisName;
    public Integer yMinValue = 0;
    public Integer yMaxValue = 100;

    /**
     * Zone strings start as null until set.
     */
    public String zone1Name;
    public String zone1BackgroundColor;
    public String zone1PointColor;

    public String zone2Name;
    public String zone2BackgroundColor;
    public String zone2PointColor;

    public String zone3Name;
    public String zone3BackgroundColor;
    public String zone3PointColor;

    public void accept(IArtifactMatrixSettingsVisitor visitor) {
        visitor.visit(this);
    }
}
