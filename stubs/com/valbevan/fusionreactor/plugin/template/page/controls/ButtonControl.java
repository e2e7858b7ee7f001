/* Stand-in for the host's template library: a button with a link and/or a client event. */
package com.valbevan.fusionreactor.plugin.template.page.controls;

import java.util.Map;

/**
 * A button. Its link is the page it opens (may be null or ""); its event function, if any, is
 * what the client runs instead.
 */
public class ButtonControl extends AbstractControl {

    private final String link;

    public ButtonControl(String id, String label, String link) {
        super("button", id, label);
        this.link = link;
    }

    public ButtonControl(String id, String label, String link, Icon icon) {
        this(id, label, link);
        setIcon(icon);
    }

    /**
     * @param eventFunction the client function the button calls (none when null or "")
     */
    public ButtonControl(String id, String label, String link, Icon icon, String eventFunction) {
        this(id, label, link, icon);
        if (eventFunction != null && !eventFunction.isEmpty()) {
            setEventFunction(eventFunction);
        }
    }

    public String getId() {
        return id;
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("link", link);
        return json;
    }
}
