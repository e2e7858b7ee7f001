/* Stand-in for the host's template library: a slider field. */
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import java.util.Map;

/**
 * A slider from min to max in steps; the client calls the slide function as it moves.
 */
public class SliderField extends Field {

    private final int min;
    private final int max;
    private final int step;
    private String slideFunction;
    private String range;
    private String slideLabelText;
    private String classNames;

    public SliderField(String name, String label, String info, String value, int min, int max, int step) {
        super("slider", name, label, value, info);
        this.min = min;
        this.max = max;
        this.step = step;
    }

    public void setSlideFunction(String slideFunction) {
        this.slideFunction = slideFunction;
    }

    /**
     * @param range which side of the handle is filled, e.g. "min"
     */
    public void setRange(String range) {
        this.range = range;
    }

    public void setSlideLabelText(String slideLabelText) {
        this.slideLabelText = slideLabelText;
    }

    public void addClassName(String className) {
        classNames = classNames == null ? className : classNames + " " + className;
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("min", min);
        json.put("max", max);
        json.put("step", step);
        json.put("slideFunction", slideFunction);
        json.put("range", range);
        json.put("slideLabelText", slideLabelText);
        json.put("classNames", classNames);
        return json;
    }
}
