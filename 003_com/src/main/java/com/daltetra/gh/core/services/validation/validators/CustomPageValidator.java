/*
 * Checks custom page configuration as a visitor: each visit method receives one kind of page, grid
 * part, tile or nested setting and runs validateThat checks on its fields, with a message naming
 * what is wrong. Every page kind shares one id, name and icon check, and every tile kind shares
 * one id, position and size check; page shortcut tiles also check their target page id. Grid tab
 * ids and tile ids are kept in two sets on the instance, so duplicates are caught across all tabs
 * and tiles visited by the same validator object, and a fresh instance starts with no ids
 * recorded. Artifact search settings are handed to their own validator.
 */
package com.daltetra.gh.core.services.validation.validators;

import static com.daltetra.gh.core.utils.ValidatorUtils.validateThat;

import com.daltetra.gh.core.models.search.ArtifactMatrixChartSettings;
import com.daltetra.gh.core.models.commons.ArtifactMatrixSettings;
import com.daltetra.gh.core.models.commons.ArtifactTableSettings;
import com.daltetra.gh.core.models.commons.BlueprintIdViewIdPair;
import com.daltetra.gh.core.models.custom_pages.ArtifactKanbanViewCustomPage;
import com.daltetra.gh.core.models.custom_pages.ArtifactMatrixCustomPage;
import com.daltetra.gh.core.models.custom_pages.ArtifactSearchSettings;
import com.daltetra.gh.core.models.custom_pages.ArtifactTableCustomPage;
import com.daltetra.gh.core.models.custom_pages.CustomHTMLCustomPage;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.models.custom_pages.GridCustomPage;
import com.daltetra.gh.core.models.custom_pages.InstanceActionPageComponent;
import com.daltetra.gh.core.models.custom_pages.StandardCustomPage;
import com.daltetra.gh.core.models.custom_pages.grid.ChartSettings;
import com.daltetra.gh.core.models.custom_pages.grid.ChartTile;
import com.daltetra.gh.core.models.custom_pages.grid.Grid;
import com.daltetra.gh.core.models.custom_pages.grid.GridTab;
import com.daltetra.gh.core.models.custom_pages.grid.HtmlTile;
import com.daltetra.gh.core.models.custom_pages.grid.MyTasksTile;
import com.daltetra.gh.core.models.custom_pages.grid.PageShortcutTile;
import com.daltetra.gh.core.models.custom_pages.grid.SubGridTile;
import com.daltetra.gh.core.models.custom_pages.grid.TableTile;
import com.daltetra.gh.core.models.custom_pages.grid.Tile;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.visitors.ICustomPageVisitor;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class CustomPageValidator implements ICustomPageVisitor {
    /**
     * Every grid tab id recorded so far by this instance; Set.add returning false on a repeat is
     * what the uniqueness check in visit(GridTab) relies on. Entries are only added here, never
     * removed.
     */
    private final Set<String> gridTabIds = new HashSet<>();
    /**
     * Tile ids recorded by validateBasicTileAttributes for all tile kinds together, so a table
     * tile and a chart tile may not share an id within one validator's lifetime.
     */
    private final Set<String> tileIds = new HashSet<>();

    @Override
    public boolean shouldVisitChildrenArtifactFilters() {
        return true;
    }

    @Override
    public boolean shouldVisitChildrenFieldLogics() {
        return true;
    }

    @Override
    public void visit(ArtifactTableCustomPage customPage) {
        validateBasicCustomPageAttributes(customPage);
    }

    @Override
    public void visit(ArtifactSearchSettings artifactSearchSettings) {
        // A new ArtifactSearchSettingsValidator is built for each settings object and the settings
        // accept it, so its checks start from a new instance every time.
        ArtifactSearchSettingsValidator validator = new ArtifactSearchSettingsValidator();
        artifactSearchSettings.accept(validator);
    }

    @Override
    public void visit(ArtifactTableSettings artifactTableSettings) {

    }

    @Override
    public void visit(ArtifactMatrixCustomPage customPage) {
        validateBasicCustomPageAttributes(customPage);
    }

    @Override
    public void visit(ArtifactKanbanViewCustomPage customPage) {
        validateBasicCustomPageAttributes(customPage);
    }

    @Override
    public void visit(CustomHTMLCustomPage customPage) {
        validateBasicCustomPageAttributes(customPage);
    }

    @Override
    public void visit(GridCustomPage customPage) {
        validateBasicCustomPageAttributes(customPage);
    }

    @Override
    public void visit(StandardCustomPage standardPage) {
        // Standard pages pass true, so only their id is required; name and icon are required for
        // every other page kind.
        validateBasicCustomPageAttributes(standardPage, true);
    }

    @Override
    public void visit(ArtifactSearchSourceConfig.ArtifactSearchSource artifactSearchSource) {

    }

    @Override
    public void visit(BlueprintIdViewIdPair blueprintIdViewIdPair) {
        // The blueprint id must pass IdentifiersUtils.isValidBlueprintId, while the view id only
        // has to be non-blank, so a view id of "  " fails but any other non-blank text passes.
        validateThat(IdentifiersUtils.isValidBlueprintId(blueprintIdViewIdPair.blueprintId), "Field 'blueprintId' is not valid on BlueprintIdViewIdPair");
        validateThat(!StringUtils.isBlank(blueprintIdViewIdPair.viewId), "Field 'viewId' is required on BlueprintIdViewIdPair");
    }

    @Override
    public void visit(ArtifactMatrixSettings artifactMatrixSettings) {

    }

    @Override
    public void visit(ArtifactMatrixChartSettings artifactMatrixChartSettings) {
        // The comparison is strict, so equal bounds fail: xMinValue 0 with xMaxValue 0 is
        // rejected, and xMaxValue 1 is accepted; the y axis follows the same rule.
        validateThat(artifactMatrixChartSettings.xMaxValue > artifactMatrixChartSettings.xMinValue,
                "Field 'xMaxValue' must be greater than 'xMinValue' on 'ArtifactMatrixChartSettings'");
        validateThat(artifactMatrixChartSettings.yMaxValue > artifactMatrixChartSettings.yMinValue,
                "Field 'yMaxValue' must be greater than 'yMinValue' on 'ArtifactMatrixChartSettings'");
    }

    @Override
    public void visit(InstanceActionPageComponent instanceActionPageComponent) {
        // The id is checked first because the label and icon messages below quote it to point at
        // the failing component.
        validateThat(StringUtils.isNotBlank(instanceActionPageComponent.id), "Action id is required");
        validateThat(StringUtils.isNotBlank(instanceActionPageComponent.label), "Action page component `%s` label is required", instanceActionPageComponent.id);
        validateThat(StringUtils.isNotBlank(instanceActionPageComponent.icon), "Action page component `%s` icon is required", instanceActionPageComponent.id);
    }

    @Override
    public void visit(GridTab gridTab) {
        validateThat(StringUtils.isNotBlank(gridTab.id), "Grid tab id is required");
        // The id must be non-blank and also match the human-readable id format enforced by
        // IdentifiersUtils before it is recorded.
        IdentifiersUtils.validateThatIsHumanReadableId(gridTab.id, "Grid tab id");

        // Set.add both records the id and reports a repeat: a first tab "overview" is added and
        // passes, and a second tab "overview" gets false and fails the uniqueness check. Because
        // the set lives on the instance, tabs from earlier visits count too.
        validateThat(gridTabIds.add(gridTab.id), "Grid tab id `%s` must be unique", gridTab.id);
        validateThat(StringUtils.isNotBlank(gridTab.name), "Grid tab `%s` name is required", gridTab.id);
    }

    @Override
    public void visit(Grid grid) {
        // The column count must be at least 1 and the margin may be 0; minWidth is optional, so
        // null passes, 0 passes and -1 fails.
        validateThat(grid.column > 0, "Grid column must be greater than 0");
        validateThat(grid.margin >= 0, "Grid margin must be greater than or equal to 0");
        validateThat(grid.minWidth == null || grid.minWidth >= 0, "Grid minWidth must be null or greater than or equal to 0");
    }

    /**
     * Shared by every tile visit. The id rules mirror those for grid tabs, with ids recorded in
     * tileIds. The position must then be non-negative and the size at least 1 in each direction.
     */
    public void validateBasicTileAttributes(Tile tile) {
        validateThat(StringUtils.isNotBlank(tile.id), "Grid tile id is required");
        IdentifiersUtils.validateThatIsHumanReadableId(tile.id, "Grid tile id");

        validateThat(tileIds.add(tile.id), "Grid tile id `%s` must be unique", tile.id);
        // The smallest valid tile sits at x 0, y 0 with w 1 and h 1; a tile with w 0 or x -1
        // fails.
        validateThat(tile.x >= 0, "Grid tile `%s` x must be greater than or equal to 0", tile.id);
        validateThat(tile.y >= 0, "Grid tile `%s` y must be greater than or equal to 0", tile.id);
        validateThat(tile.w >= 1, "Grid tile `%s` w must be greater than or equal to 1", tile.id);
        validateThat(tile.h >= 1, "Grid tile `%s` h must be greater than or equal to 1", tile.id);
    }

    @Override
    public void visit(TableTile tile) {
        validateBasicTileAttributes(tile);
    }

    @Override
    public void visit(HtmlTile tile) {
        validateBasicTileAttributes(tile);
    }

    @Override
    public void visit(ChartTile tile) {
        validateBasicTileAttributes(tile);
    }

    @Override
    public void visit(ArtifactSearchSettings artifactSearchSettings, ChartSettings.CustomChartSettings chartSettings) {

    }

    @Override
    public void visit(ArtifactSearchSettings artifactSearchSettings, ChartSettings.BarChartSettings chartSettings) {

    }

    @Override
    public void visit(ArtifactSearchSettings artifactSearchSettings, ChartSettings.LineChartSettings chartSettings) {

    }

    @Override
    public void visit(ArtifactSearchSettings artifactSearchSettings, ChartSettings.PieChartSettings chartSettings) {

    }

    @Override
    public void visit(ArtifactSearchSettings artifactSearchSettings, ChartSettings.AreaChartSettings chartSettings) {

    }

    @Override
    public void visit(ArtifactSearchSettings artifactSearchSettings, ChartSettings.MatrixChartSettings chartSettings) {

    }

    @Override
    public void visit(SubGridTile tile) {
        validateBasicTileAttributes(tile);
    }

    @Override
    public void visit(PageShortcutTile tile) {
        validateBasicTileAttributes(tile);
        // Shortcut tiles add one check beyond the shared ones: pageId must pass
        // IdentifiersUtils.isValidCustomPageId. The message names the tile, not the page.
        validateThat(IdentifiersUtils.isValidCustomPageId(tile.pageId), "Grid tile `%s` page id is invalid", tile.id);
    }

    /**
     * The default for every page kind except standard pages, which call the two-argument form with
     * true.
     */
    private void validateBasicCustomPageAttributes(CustomPage customPage) {
        validateBasicCustomPageAttributes(customPage, false);
    }

    private void validateBasicCustomPageAttributes(CustomPage customPage, boolean ignoreNameAndIcon) {
        // The id is required whatever the flag; blank covers null, empty and whitespace-only
        // strings, as StringUtils.isBlank treats them.
        validateThat(!StringUtils.isBlank(customPage.id), "Custom page id is required");
        if (!ignoreNameAndIcon) {
            validateThat(!StringUtils.isBlank(customPage.name), "Custom page name is required");
            validateThat(!StringUtils.isBlank(customPage.icon), "Custom page icon is required");
        }
    }

    @Override
    public void visit(MyTasksTile tile) {
        validateBasicTileAttributes(tile);
    }
}
