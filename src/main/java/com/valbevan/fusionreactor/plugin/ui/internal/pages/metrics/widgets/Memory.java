/*
 * Builds a memory graph with three series, max, allocated and used, picked by flavor. Heap and
 * nonheap, in any letter case, map to fixed paths, and any other flavor is taken as a pool name.
 * buildWidget fetches the points first. The inherited color and legends helpers then rebuild the
 * same id list, so each color and legend entry matches its series by position.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics.widgets;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.sections.dashboard.widgets.DashboardWidget;
import com.valbevan.fusionreactor.plugin.template.sections.dashboard.widgets.GraphWidget;
import com.valbevan.fusionreactor.plugin.ui.helpers.WidgetHelper;

public class Memory extends WidgetImpl {
  @Override
  public DashboardWidget buildWidget(String id, String mode, String flavor, String agg, ITransit transit, IMetro metro) {
    // The title is shaped from the raw flavor text by Formatter.camelCase, so a pool flavor's name
    // appears in the title as well as in the series paths.
    GraphWidget widget = new GraphWidget(id + "__memory", Formatter.camelCase(flavor) + " Memory");
    widget.setDataPoints(WidgetHelper.getPointsForSeries(metro, agg, true, buildSeriesIds(flavor)));
    color(widget, flavor);
    legends(widget, flavor, metro);
    return widget;
  }

  @Override
  protected String[] buildSeriesIds(String flavor) {
    // A null flavor throws NullPointerException here. The comparison ignores case, so "HEAP"
    // selects the heap paths.
    if (flavor.equalsIgnoreCase("heap")) {
      return new String[]{
          "/com/valbevan/fusionreactor/apm/memory/heap/max",
          "/com/valbevan/fusionreactor/apm/memory/heap/allocated",
          "/com/valbevan/fusionreactor/apm/memory/heap/used"
      };
    } else if (flavor.equalsIgnoreCase("nonheap")) {
      return new String[]{
          "/com/valbevan/fusionreactor/apm/memory/nonheap/max",
          "/com/valbevan/fusionreactor/apm/memory/nonheap/allocated",
          "/com/valbevan/fusionreactor/apm/memory/nonheap/used"
      };
    }
    // The flavor is put into the pool path as given. For example, flavor "Metaspace" gives
    // ".../memory/pool/Metaspace/max", ".../allocated" and ".../used".
    return new String[]{
        "/com/valbevan/fusionreactor/apm/memory/pool/" + flavor + "/max",
        "/com/valbevan/fusionreactor/apm/memory/pool/" + flavor + "/allocated",
        "/com/valbevan/fusionreactor/apm/memory/pool/" + flavor + "/used"
    };
  }
}
