/* Stand-in for the host's template library: a group of buttons of which one is selected. */
package com.valbevan.fusionreactor.plugin.template.page.controls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A group of buttons shown together; the button whose id is the selected id is shown as active.
 */
public class ToggleControl extends AbstractControl {

    private final List<ButtonControl> buttons;
    private String selected;

    public ToggleControl(String id, String label, List<ButtonControl> buttons, String selectedId) {
        super("toggle", id, label);
        this.buttons = buttons == null ? new ArrayList<ButtonControl>() : buttons;
        this.selected = selectedId;
    }

    public ToggleControl(String id, String label, String selectedId, ButtonControl[] buttons) {
        this(id, label, buttons == null ? null : new ArrayList<ButtonControl>(Arrays.asList(buttons)), selectedId);
    }

    /**
     * A toggle with no button selected until {@link #setSelected(String)}.
     */
    public ToggleControl(String id, String label, ButtonControl... buttons) {
        this(id, label, null, buttons);
    }

    public void setSelected(String buttonId) {
        this.selected = buttonId;
    }

    @Override
    protected Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("selected", selected);
        json.put("buttons", buttons);
        return json;
    }
}
