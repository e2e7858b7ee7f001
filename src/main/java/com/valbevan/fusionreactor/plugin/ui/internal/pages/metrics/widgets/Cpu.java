/*
 * Builds the CPU usage graph for the metrics page from two fixed series, total and instance. The
 * inherited color and legends helpers call buildSeriesIds again, so data points, colors and legend
 * entries come out in the same order.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics.widgets;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.plugin.template.sections.dashboard.widgets.DashboardWidget;
import com.valbevan.fusionreactor.plugin.template.sections.dashboard.widgets.GraphWidget;
import com.valbevan.fusionreactor.plugin.ui.helpers.WidgetHelper;

public class Cpu extends WidgetImpl {
  @Override
  public DashboardWidget buildWidget(String id, String mode, String flavor, String agg, ITransit transit, IMetro metro) {
    GraphWidget widget = new GraphWidget(id + "__memory", "Cpu Usage");
    widget.setDataPoints(WidgetHelper.getPointsForSeries(metro, agg, true, buildSeriesIds(flavor)));
    color(widget, flavor);
    legends(widget, flavor, metro);
    return widget;
  }

  @Override
  protected String[] buildSeriesIds(String flavor) {
    // The flavor argument is ignored, so every Cpu widget shows the same two series.
    return new String[]{
        "/com/valbevan/fusionreactor/apm/cpu/all/total",
        "/com/valbevan/fusionreactor/apm/cpu/all/instance"
    };
  }
}
