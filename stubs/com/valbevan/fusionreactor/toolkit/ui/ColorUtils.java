/* Stand-in for the host's UI toolkit: colours for the series of a graph. */
package com.valbevan.fusionreactor.toolkit.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public final class ColorUtils
{
    private ColorUtils()
    {
    }

    /** n colours with hues spread evenly around the colour wheel. */
    public static List<Color> getColors(int n)
    {
        List<Color> colors = new ArrayList<>();
        for (int i = 0; i < n; i++)
            colors.add(Color.getHSBColor((float) i / n, 0.7f, 0.9f));
        return colors;
    }
}
