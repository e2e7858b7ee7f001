/* Stand-in for the host's template library: builds a page of the web UI as JSON. */
package com.valbevan.fusionreactor.plugin.template.builder.page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TabSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.IPage;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;
import com.valbevan.fusionreactor.plugin.template.sections.custom.TextSection;
import com.valbevan.fusionreactor.plugin.template.sections.dashboard.DashBoardSection;
import com.valbevan.fusionreactor.plugin.template.sections.form.FormSection;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleTable;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;

/**
 * Builds a page: id, title, script and style sources, controls at the top, the refresh setting,
 * the graph and home-page buttons, sections in order and an optional response (toast).
 */
public class PageBuilder implements IPageBuilder {

    /**
     * How often the page refreshes, in seconds (None: never).
     */
    public enum RefreshValue {
        None(0), One(1), Five(5);

        private final int seconds;

        RefreshValue(int seconds) {
            this.seconds = seconds;
        }

        /**
         * @return the value of that many seconds; Five for any other number
         */
        public static RefreshValue getForValue(int seconds) {
            for (RefreshValue value : values()) {
                if (value.seconds == seconds) {
                    return value;
                }
            }
            return Five;
        }
    }

    private final String id;
    private final String title;
    private final List<String> jsSources = new ArrayList<String>();
    private final List<String> cssSources = new ArrayList<String>();
    private final List<IControl> topControls = new ArrayList<IControl>();
    private final Map<IControl, String> tooltips = new IdentityHashMap<IControl, String>();
    private final List<Section> sections = new ArrayList<Section>();
    private Map<String, Object> refresh;
    private boolean refreshButton;
    private boolean homePageButton;
    private Boolean scaleGraphMax;
    private Boolean displayGraphAverage;
    private ResponsePage response;
    private boolean showToc = true;
    private boolean showHeading = true;
    private int generatedIds;

    public PageBuilder(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public void setJavaScriptSources(String[] sources) {
        jsSources.clear();
        if (sources != null) {
            jsSources.addAll(Arrays.asList(sources));
        }
    }

    public void addJsSources(List<String> sources) {
        jsSources.addAll(sources);
    }

    public void addJsSource(String source) {
        jsSources.add(source);
    }

    public void addCssSource(String source) {
        cssSources.add(source);
    }

    @Override
    public void addSection(Section section) {
        sections.add(section);
    }

    public FormSectionBuilder addFormSection(String id, String title) {
        FormSection section = new FormSection(id, title, "");
        addSection(section);
        return new FormSectionBuilder(section);
    }

    public TableSectionBuilder addTableSection(String id) {
        return addTableSection(id, "");
    }

    public TableSectionBuilder addTableSection(String id, String title) {
        TableSection section = new TableSection(id, title);
        addSection(section);
        return new TableSectionBuilder(section);
    }

    public TableSectionBuilder addTableSection(String id, String title, String[] headers, double[] widths) {
        TableSectionBuilder builder = addTableSection(id, title);
        builder.setHeaders(headers, widths);
        return builder;
    }

    public TableSectionBuilder addCollapsibleTableSection(String id, String title) {
        CollapsibleTable section = new CollapsibleTable(id, title);
        addSection(section);
        return new TableSectionBuilder(section);
    }

    public GraphSection addGraphSection(String id, String title) {
        GraphSection section = new GraphSection(id, title);
        addSection(section);
        return section;
    }

    public TabSectionBuilder addTabSection(String id, String title) {
        Section section = new Section(id, title, "tabs");
        addSection(section);
        return new TabSectionBuilder(section);
    }

    public DashBoardSection addDashBoardSection(String id, String title) {
        DashBoardSection section = new DashBoardSection(id, title);
        addSection(section);
        return section;
    }

    /**
     * @param type the client template that draws the section
     */
    public CustomSectionBuilder addCustomSection(String id, String type) {
        CustomSection section = new CustomSection(id, type);
        addSection(section);
        return new CustomSectionBuilder(section);
    }

    /**
     * Adds a text section (id "text_<n>") of HTML with CSS classes.
     */
    public void addTextSection(String html, String css) {
        addSection(new TextSection(nextId("text_"), html, "", css));
    }

    public void addCodeSection(String code) {
        addCodeSection(code, null);
    }

    /**
     * Adds a "code" custom section (id "code_<n>") with values "content" and "class".
     */
    public void addCodeSection(String code, String css) {
        CustomSection section = new CustomSection(nextId("code_"), "code");
        section.addValue("content", code);
        section.addValue("class", css);
        addSection(section);
    }

    String nextId(String prefix) {
        return prefix + generatedIds++;
    }

    public void addTopControl(IControl control) {
        topControls.add(control);
    }

    public ButtonControl addTopButton(String id, String label, String link) {
        ButtonControl button = new ButtonControl(id, label, link);
        addTopControl(button);
        return button;
    }

    public ButtonControl addTopButton(String id, String label, String link, IControl.Icon icon) {
        ButtonControl button = addTopButton(id, label, link);
        button.setIcon(icon);
        return button;
    }

    public ButtonControl addTopButton(String id, String label, String link, IControl.Icon icon, String tooltip) {
        ButtonControl button = addTopButton(id, label, link, icon);
        tooltips.put(button, tooltip);
        return button;
    }

    public void addSetHomePageButton() {
        homePageButton = true;
    }

    public void addRefreshButton() {
        refreshButton = true;
    }

    /**
     * @param selected whether the graphs' y axis scales to their maximum
     */
    public void addScaleGraphMaxButton(boolean selected) {
        scaleGraphMax = selected;
    }

    /**
     * @param selected whether the graphs show their average
     */
    public void addDisplayGraphAverageButton(boolean selected) {
        displayGraphAverage = selected;
    }

    /**
     * A refresh selector set to five seconds.
     */
    public void addRefreshControl() {
        addRefreshControl(RefreshValue.Five);
    }

    public void addRefreshControl(RefreshValue value) {
        setRefresh(value, true);
    }

    /**
     * A hidden refresh every second.
     */
    public void addHiddenRefreshTimer() {
        addHiddenRefreshTimer(RefreshValue.One);
    }

    public void addHiddenRefreshTimer(RefreshValue value) {
        setRefresh(value, false);
    }

    private void setRefresh(RefreshValue value, boolean selector) {
        refresh = new LinkedHashMap<String, Object>();
        refresh.put("value", value == null ? null : value.name());
        refresh.put("seconds", value == null ? null : value.seconds);
        refresh.put("selector", selector);
    }

    public void setResponse(ResponsePage response) {
        this.response = response;
    }

    public void setShowToc(boolean showToc) {
        this.showToc = showToc;
    }

    public void setShowHeading(boolean showHeading) {
        this.showHeading = showHeading;
    }

    /**
     * @return the page, which takes further script and style sources
     */
    @Override
    public IPage getPage() {
        return new IPage() {
            @Override
            public void addCssSources(List<String> sources) {
                cssSources.addAll(sources);
            }

            @Override
            public void addJsSources(List<String> sources) {
                jsSources.addAll(sources);
            }

            @Override
            public String toJSONString() {
                return PageBuilder.this.toJSONString();
            }
        };
    }

    Map<String, Object> getJsonObject() {
        List<Object> controls = new ArrayList<Object>();
        for (IControl control : topControls) {
            if (tooltips.containsKey(control)) {
                Map<?, ?> json = (Map<?, ?>) SerializeJson.deSerialize(control.toJSONString());
                Map<Object, Object> withTooltip = new LinkedHashMap<Object, Object>(json);
                withTooltip.put("tooltip", tooltips.get(control));
                controls.add(withTooltip);
            } else {
                controls.add(control);
            }
        }
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("type", "page");
        json.put("id", id);
        json.put("title", title);
        json.put("showToc", showToc);
        json.put("showHeading", showHeading);
        json.put("jsSources", jsSources);
        json.put("cssSources", cssSources);
        json.put("topControls", controls);
        json.put("homePageButton", homePageButton);
        json.put("refreshButton", refreshButton);
        json.put("refresh", refresh);
        json.put("scaleGraphMax", scaleGraphMax);
        json.put("displayGraphAverage", displayGraphAverage);
        json.put("sections", sections);
        json.put("response", response);
        return json;
    }

    @Override
    public String toJSONString() {
        return SerializeJson.serialize(getJsonObject());
    }
}
