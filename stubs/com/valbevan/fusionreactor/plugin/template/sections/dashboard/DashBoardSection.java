/* Stand-in for the host's template library: a dashboard of widgets. */
package com.valbevan.fusionreactor.plugin.template.sections.dashboard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.dashboard.widgets.DashboardWidget;

/**
 * A section of dashboard widgets with controls below them; auto size lets the client size the
 * widgets to the page.
 */
public class DashBoardSection extends Section {

    private final List<DashboardWidget> widgets = new ArrayList<DashboardWidget>();
    private final List<IControl> bottomControls = new ArrayList<IControl>();

    public DashBoardSection(String id, String title) {
        super(id, title, "dashboard");
    }

    public void setAutoSize(boolean autoSize) {
        addValue("autoSize", autoSize);
    }

    public void addWidget(DashboardWidget widget) {
        widgets.add(widget);
    }

    public void addBottomControl(IControl control) {
        bottomControls.add(control);
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("widgets", widgets);
        json.put("bottomControls", bottomControls);
        return json;
    }
}
