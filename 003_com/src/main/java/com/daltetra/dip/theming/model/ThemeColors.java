package com.daltetra.dip.theming.model;

import java.util.EnumMap;

import org.springframework.stereotype.Component;

@Component
public class ThemeColors {

    public enum ThemeColorId {
        default_theme,
        dku_deuteranopia1,
        dku_tritanopia1,
        dku_pastel1,
        dku_pastel2,
        ;
    }

    private final EnumMap<ThemeColorId, String[]> themeColorIdsEnumMap;

    /**
     * Every array here has seven or eight entries. Continuous palettes read index 0 and diverging
     * palettes read indexes 0 and 1, so any new entry needs at least two colors.
     */
    public ThemeColors() {
        themeColorIdsEnumMap = new EnumMap<>(ThemeColorId.class);

        themeColorIdsEnumMap.put(ThemeColorId.default_theme, new String[] {
            "#1f77b4", "#ff7f0e", "#2ca02c", "#d62728", "#9467bd", "#8c564b", "#e377c2", "#7f7f7f",

        });

        themeColorIdsEnumMap.put(ThemeColorId.dku_tritanopia1, new String[] {
                "#CA0849",  "#0B4D61",  "#E4B2BF",  "#3F6279",  "#F24576",  "#7D8E98",  "#9C4259",  "#2B2A2E",
        });

        themeColorIdsEnumMap.put(ThemeColorId.dku_deuteranopia1, new String[] {
                "#193C81",  "#7EA0F9",  "#211924",  "#757A8D",  "#D6C222",  "#776A37",  "#AE963A",  "#655E5D",
        });

        themeColorIdsEnumMap.put(ThemeColorId.dku_pastel1, new String[] {
                "#EC6547",  "#FDC665",  "#95C37B",  "#75C2CC",  "#694A82",  "#538BC8",  "#65B890",  "#A874A0",
        });

        themeColorIdsEnumMap.put(ThemeColorId.dku_pastel2, new String[] {
                "#f06548",  "#fdc766",  "#7bc9a6",  "#4ec5da",  "#548ecb",  "#97668f",  "#5e2974",
        });
    }

    /**
     * Returns the stored array itself, not a copy, so writes by a caller change the shared table.
     */
    public String[] getThemeColors(ThemeColorId themeColorId) {
        return  themeColorIdsEnumMap.get(themeColorId);
    }
}
