/*
 * Turns a palette name into a palette: each known name gets a fixed list of hex colours, and null
 * or any other name falls back to a D3Palette.
 */
package com.daltetra.dip.pivot.frontend.color;

public class PaletteFactory {

    public static DiscretePalette buildIndexedPalette(String colorPalette) {
        // A null name skips the switch, since a switch on a null String throws, and goes straight
        // to the fallback.
        if (colorPalette != null)
        switch(colorPalette) {
            case "dku_dss_next"         : return new DiscreteHTMLPalette("#00AEDB", "#8CC63F", "#FFC425", "#F37735", "#D11141", "#91268F", "#194BA3", "#00B159"); 
            case "dku_pastel1"          : return new DiscreteHTMLPalette("#EC6547", "#FDC665", "#95C37B", "#75C2CC", "#694A82", "#538BC8", "#65B890", "#A874A0");
            case "dku_corpo1"           : return new DiscreteHTMLPalette("#0075B2", "#818991", "#EA9423", "#A4C2DB", "#EF3C39", "#009D4B", "#CFD6D3", "#231F20");
            case "dku_deuteranopia1"    : return new DiscreteHTMLPalette("#193C81", "#7EA0F9", "#211924", "#757A8D", "#D6C222", "#776A37", "#AE963A", "#655E5D");
            case "dku_tritanopia1"      : return new DiscreteHTMLPalette("#CA0849", "#0B4D61", "#E4B2BF", "#3F6279", "#F24576", "#7D8E98", "#9C4259", "#2B2A2E");
            // "dku_pastel2" has no body of its own and falls through to "categorical", so both
            // names give the same seven colours.
            case "dku_pastel2" :
            case "categorical"          : return new DiscreteHTMLPalette("#f06548","#fdc766","#7bc9a6","#4ec5da","#548ecb","#97668f","#5e2974");
            default: break;
        }
        return new D3Palette();
    }

}
