/* Stand-in for the host's template library: a colour picker field. */
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import java.awt.Color;

/**
 * A colour picker. Its value is the colour as "#rrggbb"; the picker submits "#rrggbb".
 */
public class ColorPickerField extends Field {

    public ColorPickerField(String name, String label, String info, Color color) {
        super("color", name, label,
                color == null ? null : String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue()),
                info);
    }

    /**
     * @param color "r,g,b[,a]" (parts 0 to 255; alpha 255 when absent) or "#rrggbb"
     */
    public static Color parseColor(String color) {
        String text = color.trim();
        if (text.startsWith("#")) {
            return new Color(Integer.parseInt(text.substring(1, 7), 16));
        }
        String[] parts = text.replaceAll("[^0-9,]", "").split(",");
        int alpha = parts.length > 3 ? Integer.parseInt(parts[3]) : 255;
        return new Color(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), alpha);
    }

    /**
     * @param submitted the value a picker submitted: "#rrggbb", "rgb(r,g,b)" or "r,g,b[,a]"
     * @return the colour as stored: "r,g,b,a"
     */
    public static String parseColorIn(String submitted) {
        Color c = parseColor(submitted);
        return c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha();
    }
}
