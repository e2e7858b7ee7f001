package com.valbevan.fusionreactor.plugin.ui.internal.pages.metrics.widgets;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.plugin.template.sections.dashboard.widgets.DashboardWidget;

/**
 * Contract for dashboard widgets built from Transit and Metro data. Implementations may ignore
 * arguments they do not use, such as mode or transit.
 */
public interface IWebWidget {
  /**
   * Build a widget
   *
   * @param id        the id of the widget
   * @param mode      the mode
   * @param flavor    the flavor
   * @param agg       the aggregation
   * @param transit   the Transit instance
   * @param metro     the Metro instance
   * @return the built widget
   */
  DashboardWidget buildWidget(String id, String mode, String flavor, String agg, ITransit transit, IMetro metro);
}
