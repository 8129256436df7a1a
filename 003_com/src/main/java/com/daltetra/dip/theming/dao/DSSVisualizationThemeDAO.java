/*
 * Global DAO for visualization themes that adds a save operation to the inherited contract.
 */
package com.daltetra.dip.theming.dao;

import com.daltetra.dip.dao.IGlobalDAO;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;

import java.io.IOException;

public interface DSSVisualizationThemeDAO extends IGlobalDAO<DSSVisualizationTheme> {
    void save(DSSVisualizationTheme theme) throws IOException;
}
