package com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics.widgets;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.fusionreactor.plugin.template.sections.dashboard.widgets.GraphWidget;
import com.valbevan.fusionreactor.plugin.ui.extendables.graphPage.SeriesDescriptor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for graph widgets whose series ids depend only on the flavor. Legends and colours both
 * iterate buildSeriesIds, so they stay aligned with data points built from the same ids.
 */
public abstract class WidgetImpl implements IWebWidget {

  /**
   * Set the legends for this widget
   *
   * @param widget the widget to set the legend of
   * @param flavor the flavor in this widget
   * @param metro  the Metro instance
   */
  protected void legends(GraphWidget widget, String flavor, IMetro metro) {
    List<String> legends = new ArrayList<>();
    for (String id : buildSeriesIds(flavor)) {
      Series<?> series = metro.getSeries(id);
      // A missing series still gets a legend entry, so legend positions match series positions.
      if (series == null) {
        legends.add("No Data");
      } else {
        legends.add(series.getShortName());
      }
    }
    widget.setLegend(legends.toArray(new String[legends.size()]));
  }

  /**
   * Set the colors on the widget
   *
   * @param widget the widget to set
   * @param flavor the flavor to show
   */
  protected void color(GraphWidget widget, String flavor) {
    List<Color> fillColorList = new ArrayList<>();
    List<Color> lineColorList = new ArrayList<>();
    for (String id : buildSeriesIds(flavor)) {
      // Index 0 is used as the fill colour and index 1 as the line colour.
      Color[] color = SeriesDescriptor.color(id);
      fillColorList.add(color[0]);
      lineColorList.add(color[1]);
    }
    widget.setFillColors(fillColorList.toArray(new Color[fillColorList.size()]));
    widget.setLineColors(lineColorList.toArray(new Color[lineColorList.size()]));
  }

  /**
   * Get the series ids to show
   *
   * @param flavor the flavor to show
   * @return the String[] of series ids
   */
  protected abstract String[] buildSeriesIds(String flavor);
}
