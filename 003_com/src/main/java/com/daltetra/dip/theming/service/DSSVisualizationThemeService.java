/*
 * Manages stored visualization themes through the theme DAO and adds checks around create and
 * delete. create validates the theme's required parts, rejects an id that already exists or that
 * begins with __dku_, and then saves. delete first resets the general settings' selected theme
 * when it is the one being removed, and then deletes it. Error texts come from the translation
 * service in the caller's language.
 */
package com.daltetra.dip.theming.service;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.theming.dao.DSSVisualizationThemeDAO;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSVisualizationThemeService {

    @Autowired
    private DSSVisualizationThemeDAO dao;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private TranslationService translationService;
    public DSSVisualizationThemeService() {}

    public List<DSSVisualizationTheme> list() throws IOException {
        return dao.list();
    }

    /**
     * The checks run in this order, so a theme with no name fails with IllegalArgumentException
     * before its id is looked at. An existing id that starts with __dku_ is reported as already
     * existing rather than as a forbidden name.
     */
    public void create(DSSVisualizationTheme dssVisualizationTheme, String lang) throws IOException {
        isThemeValid(dssVisualizationTheme, lang);
        if (dao.exists(dssVisualizationTheme.getId())) {
            throw new DKUControllerBase.MalformedRequestException(translationService.translateNoContext(
                    lang, "THEME.CREATE.ALREADY_EXIST",
                    "Charts & Dashboards theme {{id}} already exists.", "id", dssVisualizationTheme.getId()));
        }
        if (dssVisualizationTheme.getId().startsWith("__dku_")) {
            throw new DKUControllerBase.MalformedRequestException(translationService.translateNoContext(
                    lang, "THEME.CREATE.FORBIDDEN_NAME",
                    "Charts & Dashboards theme {{id}} cannot begin with __dku_.", "id", dssVisualizationTheme.getId()));
        }
        dao.save(dssVisualizationTheme);
    }

    public DSSVisualizationTheme get(String id) throws IOException {
        return dao.getOrNull(id);
    }

    /**
     * Settings are updated before the theme is deleted: if the selected id equals this id, it is
     * reset to the built-in default id and saved, so a failing dao.delete still leaves the
     * selection reset. A null selection or a different id leaves the settings untouched.
     */
    public void delete(String id) throws IOException {
        GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.read();
        if (generalSettings.selectedDSSVisualizationThemeId != null) {
            if (generalSettings.selectedDSSVisualizationThemeId.equals(id)) {
                generalSettings.selectedDSSVisualizationThemeId = "__dku_dss_default_theme__";
                generalSettingsDAO.save(generalSettings);
            }
        }
        dao.delete(id);
    }

    /**
     * Returns normally when every check passes; otherwise it throws for the first missing part
     * only. StringUtils.isEmpty rejects a null or empty name but accepts a blank one such as a
     * single space.
     */
    public void isThemeValid(DSSVisualizationTheme dssVisualizationTheme, String lang) throws IllegalArgumentException {
        if (StringUtils.isEmpty(dssVisualizationTheme.getName())) {
            throw new IllegalArgumentException(translationService.translateNoContext(
                lang, "THEME.CREATE.MISSING_NAME", "Theme is missing a name"));
        } else if (dssVisualizationTheme.getChartTitleFormatting() == null) {
            throw new IllegalArgumentException(translationService.translateNoContext(lang, "THEME.CREATE.CHART_TITLE_FORMATTING_MISSING", "Chart title formatting is missing"));
        } else if (dssVisualizationTheme.getGeneralFormatting() == null) {
            throw new IllegalArgumentException(translationService.translateNoContext(lang, "THEME.CREATE.GENERAL_FORMATTING_MISSING", "General formatting is missing"));
        } else if (dssVisualizationTheme.getLegendFormatting() == null) {
            throw new IllegalArgumentException(translationService.translateNoContext(lang, "THEME.CREATE.LEGEND_FORMATTING_MISSING", "Legend formatting is missing"));
        } else if (dssVisualizationTheme.getPageTitleFormatting() == null) {
            throw new IllegalArgumentException(translationService.translateNoContext(lang, "THEME.CREATE.PAGE_TITLE_FORMATTING_MISSING", "Page title formatting is missing"));
        } else if (dssVisualizationTheme.getTileTitleFormatting() == null) {
            throw new IllegalArgumentException(translationService.translateNoContext(lang, "THEME.CREATE.TILE_TITLE_FORMATTING_MISSING", "Tile title formatting is missing"));
        }
    }


}
