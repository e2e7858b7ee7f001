package com.valbevan.fusionreactor.plugin.ui.extendables.graphPage;

import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSeries;

import java.awt.Color;

/**
 * Mutable description of one graph series. An id-only descriptor gets the line type and colours
 * derived from the id; the other constructors take colours and type as given.
 */
public class SeriesDescriptor {

    private Color fillColor;
    private Color lineColor;
    private String id;
    private String name;
    private String description;
    private GraphSeries.Type type;
    /**
     * -1 is kept unless the two-argument id constructor or the setter supplies a value. It is
     * passed straight through to GraphSeries.
     */
    private int showInNavigator = -1;

    /**
     * Create a series descriptor which contains the color and type for series on the graph
     *
     * @param fillColor The fill color
     * @param lineColor The line color
     * @param id        The ID of the series
     * @param type      The type of graph to draw
     */
    public SeriesDescriptor(Color fillColor, Color lineColor, String id, GraphSeries.Type type) {
        // Name and description stay null here. GraphPageImpl only uses them when Metro has no
        // series for the id.
        this.fillColor = fillColor;
        this.lineColor = lineColor;
        this.id = id;
        this.type = type;
    }

    /**
     * Create a series descriptor which contains the color and type for series on the graph
     *
     * @param fillColor   The fill color
     * @param lineColor   The line color
     * @param id          The ID of the series
     * @param type        The type of graph to draw
     * @param name        The name for the series
     * @param description The description of the series
     */
    public SeriesDescriptor(Color fillColor, Color lineColor, String id, String name, String description, GraphSeries.Type type) {
        this.fillColor = fillColor;
        this.lineColor = lineColor;
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public SeriesDescriptor(String id) {
        this.id = id;
        this.type = GraphSeries.Type.line;

        // Colours are derived from the id, so the id must be set before this call.
        color(this);
    }

    public SeriesDescriptor(String id, int showInNavigator) {
        this.id = id;
        this.type = GraphSeries.Type.line;
        this.showInNavigator = showInNavigator;

        color(this);
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setType(GraphSeries.Type type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShowInNavigator(int showInNavigator) {
        this.showInNavigator = showInNavigator;
    }

    public int getShowInNavigator() {
        return showInNavigator;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    /**
     * Overwrites both colours with the values color(String) picks for the descriptor's id.
     */
    public static void color(SeriesDescriptor series) {
        Color[] colors = color(series.getId());
        series.setFillColor(colors[0]);
        series.setLineColor(colors[1]);

    }

    /**
     * The default pair: a partly transparent blue fill with a grey line. color(null) and any key
     * matching no rule return the same pair.
     */
    public static Color[] color() {
        Color lineColour = new Color(204, 204, 204);
        Color fillColour = new Color(0, 192, 252, 192);
        return new Color[]{fillColour, lineColour};
    }

    public static Color fillColor(String key) {
        return color(key)[0];
    }

    public static Color lineColor(String key) {
        return color(key)[1];
    }

    /**
     * Get the colors for the series ID
     *
     * @param key The ID of the series
     * @return A set of colors, index 0 is the fill color for the series, index 1 is for the line
     */
    public static Color[] color(String key) {
        // Rules are tested in order and the first match wins. Reordering changes colours:
        // "x/active/activity" gets the open-transaction colour before the "/activity" throughput
        // rule, and "x/active/time" gets the snapshot colour before the "/time" rule.
        Color lineColour = new Color(204, 204, 204);
        Color fillColour = new Color(0, 192, 252, 192);
        // A null id falls back to the default pair.
        if (key == null) {
            return new Color[]{fillColour, lineColour};
        }

        //opentransactions
        if (key.endsWith("opentxn") || key.endsWith("/active/activity"))
            fillColour = new Color(159, 215, 141, 128);
            //active sessions
        else if (key.startsWith("/com/valbevan/fusionreactor/sessions/active"))
            fillColour = new Color(49, 193, 249);
            //created sessions
        else if (key.startsWith("/com/valbevan/fusionreactor/sessions/created"))
            fillColour = new Color(106, 201, 73);
            //destroyed sessions
        else if (key.startsWith("/com/valbevan/fusionreactor/sessions/destroyed"))
            fillColour = new Color(241, 118, 71);
            //rejected sessions
        else if (key.startsWith("/com/valbevan/fusionreactor/sessions/rejected"))
            fillColour = new Color(253, 232, 128, 128);

            //errors
        else if (key.endsWith("error/time")) {
            // Error series use an opaque red line with a fully transparent fill (alpha 0), so only
            // the line is visible.
            lineColour = new Color(255, 50, 1, 255);
            fillColour = new Color(255, 50, 1, 0);
        } else if (key.endsWith("error/activity")) {
            lineColour = new Color(255, 50, 1, 255);
            fillColour = new Color(255, 50, 1, 0);
        }

        //throughput
        else if (key.endsWith("throughput") || key.endsWith("/history/activity") || key.endsWith("/activity"))
            fillColour = new Color(102, 187, 106, 192);

            //maximums
        else if (key.endsWith("max")) {
            // Keys containing "nonheap" stay blue. The other max, allocated and used series get
            // orange shades whose opacity rises from max to used.
            if (key.contains("nonheap"))
                fillColour = new Color(0, 192, 252, 50);
            else
                fillColour = new Color(255, 209, 178, 128);
        }

        //allocated
        else if (key.endsWith("allocated")) {
            if (key.contains("nonheap"))
                fillColour = new Color(0, 192, 252, 128);
            else
                fillColour = new Color(255, 163, 102, 128);
        }

        //used
        else if (key.endsWith("used")) {
            if (key.contains("nonheap"))
                fillColour = new Color(0, 192, 252, 255);
            else
                fillColour = new Color(255, 102, 0, 192);
        }


        //snapshot - cyan-ish
        else if (key.endsWith("snapshot") || key.endsWith("/active/time"))
            fillColour = new Color(115, 186, 217, 128);

            //average time
        else if (key.endsWith("averagetime") || key.endsWith("/history/time") || key.endsWith("/time"))
            fillColour = new Color(22, 140, 191, 192);

            //totals
        else if (key.endsWith("total"))
            fillColour = new Color(253, 232, 128, 128);

            //unloaded - green
        else if (key.endsWith("unloaded")) {
            fillColour = new Color(102, 187, 106, 192);
        }

        //instance - yellow-ish
        else if (key.endsWith("instance")) {
            fillColour = new Color(252, 210, 2, 192);
        }

        //web
        else if (key.endsWith("web"))
            fillColour = new Color(106, 201, 73);
            //net
        else if (key.endsWith("net"))
            fillColour = new Color(241, 118, 71);
            //thread status
        else if (key.endsWith(Thread.State.NEW.toString()))
            fillColour = new Color(50, 255, 108, 192);
        else if (key.endsWith(Thread.State.RUNNABLE.toString()))
            fillColour = new Color(102, 187, 106, 192);
        else if (key.endsWith(Thread.State.BLOCKED.toString()))
            fillColour = new Color(255, 238, 88, 192);
        else if (key.endsWith(Thread.State.TIMED_WAITING.toString()))
            fillColour = new Color(66, 165, 245, 192);
        else if (key.endsWith(Thread.State.WAITING.toString()))
            fillColour = new Color(255, 167, 38, 192);
        else if (key.endsWith(Thread.State.TERMINATED.toString()))
            fillColour = new Color(0, 0, 0, 192);


        return new Color[]{fillColour, lineColour};
    }

    public GraphSeries.Type getType() {
        return type;
    }
}
