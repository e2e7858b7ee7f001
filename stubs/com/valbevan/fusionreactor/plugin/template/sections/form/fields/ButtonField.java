/* Stand-in for the host's template library: a button inside a form. */
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

import java.util.Map;

/**
 * A button in a form, calling a client function with arguments.
 */
public class ButtonField extends Field {

    private String eventFunction;
    private String[] eventArgs = new String[0];
    private boolean hideButtonLabel;

    /**
     * @param eventFunction client function the button calls (none when null or "")
     */
    public ButtonField(String name, String label, String info, String eventFunction) {
        super("button", name, label, null, info);
        this.eventFunction = eventFunction == null || eventFunction.isEmpty() ? null : eventFunction;
    }

    public void setEventFunction(String function, String... args) {
        this.eventFunction = function;
        this.eventArgs = args == null ? new String[0] : args;
    }

    public void setHideButtonLabel(boolean hideButtonLabel) {
        this.hideButtonLabel = hideButtonLabel;
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("eventFunction", eventFunction);
        json.put("eventArgs", eventArgs);
        json.put("hideButtonLabel", hideButtonLabel);
        return json;
    }
}
