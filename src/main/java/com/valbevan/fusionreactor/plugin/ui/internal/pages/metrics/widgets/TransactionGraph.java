/*
 * Builds a transaction graph for one flavor with two series, history and active, in either time or
 * activity form. buildWidget settles the form from mode and passes the same boolean to
 * buildSeriesIds, color and legends, so points, colors and legend entries stay in matching order.
 * The private helpers mirror WidgetImpl's but carry that extra boolean.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics.widgets;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.plugin.template.sections.dashboard.widgets.DashboardWidget;
import com.valbevan.fusionreactor.plugin.template.sections.dashboard.widgets.GraphWidget;
import com.valbevan.fusionreactor.plugin.ui.extendables.graphPage.SeriesDescriptor;
import com.valbevan.fusionreactor.plugin.ui.helpers.TransitHelper;
import com.valbevan.fusionreactor.plugin.ui.helpers.WidgetHelper;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class TransactionGraph implements IWebWidget {

  /**
   * A series that Metro cannot find gets the legend "No Data", so the legend keeps one entry per
   * series id.
   */
  private void legends(GraphWidget widget, String flavor, boolean time, IMetro metro) {
    List<String> legends = new ArrayList<>();
    for (String id : buildSeriesIds(flavor, time)) {
      Series<?> series = metro.getSeries(id);
      if (series == null) {
        legends.add("No Data");
      } else {
        legends.add(series.getShortName());
      }
    }
    widget.setLegend(legends.toArray(new String[legends.size()]));
  }

  private void color(GraphWidget widget, String flavor, boolean time) {
    List<Color> fillColorList = new ArrayList<>();
    List<Color> lineColorList = new ArrayList<>();
    for (String id : buildSeriesIds(flavor, time)) {
      // Index 0 of each pair becomes the fill color and index 1 the line color.
      Color[] color = SeriesDescriptor.color(id);
      fillColorList.add(color[0]);
      lineColorList.add(color[1]);
    }
    widget.setFillColors(fillColorList.toArray(new Color[fillColorList.size()]));
    widget.setLineColors(lineColorList.toArray(new Color[lineColorList.size()]));
  }

  private String[] buildSeriesIds(String flavor, boolean time) {
    // For example, flavor "web" with time true gives "/transit/txntracker/web/history/time" and
    // "/transit/txntracker/web/active/time". With time false, both end in "/activity".
    return new String[]{
        "/transit/txntracker/" + flavor + "/history" + (time ? "/time" : "/activity"),
        "/transit/txntracker/" + flavor + "/active" + (time ? "/time" : "/activity"),
    };
  }

  @Override
  public DashboardWidget buildWidget(String id, String mode, String flavor, String agg, ITransit transit, IMetro metro) {
    // Only a mode equal to "time", ignoring case, selects time; any other mode gives activity, and
    // a null mode throws NullPointerException.
    boolean time = mode.equalsIgnoreCase("time");
    // The widget id joins id, flavor and mode, so "g", "web" and "time" give "gweb__time".
    GraphWidget graphWidget = new GraphWidget(id + flavor + "__" + mode, TransitHelper.flavorForDisplay(flavor) + " " + (time ? "Time" : "Activity"));
    graphWidget.setDataPoints(WidgetHelper.getPointsForSeries(metro, agg, true, buildSeriesIds(flavor, time)));
    color(graphWidget, flavor, time);
    legends(graphWidget, flavor, time, metro);
    return graphWidget;
  }
}
