/* Stand-in for the host's template library: a control (button, toggle, selector) on a page. */
package com.valbevan.fusionreactor.plugin.template.page.controls;

import com.valbevan.fusionreactor.plugin.template.json.IJson;

/**
 * A control on a page, a section or a row. The event function is the client function that the
 * control calls, with its arguments; the before function runs first.
 */
public interface IControl extends IJson {

    void setEventFunction(String function, String... args);

    void setBefore(String function, String... args);

    void setIcon(Icon icon);

    void setClassNames(String classNames);

    void setConfirmation(String confirmation);

    void setDisabled(boolean disabled);

    /**
     * Icons of controls. toString() gives the icon's CSS class, e.g. "icon-align-left".
     */
    enum Icon {
        add, alignLeft, angleUp, arrowDown, arrowUp, ban, bug, clock, copy, edit, graph, pause, play, reload,
        remove, stop, tag, trash, upload;

        @Override
        public String toString() {
            return "icon-" + name().replaceAll("([A-Z])", "-$1").toLowerCase();
        }
    }

    /**
     * Checks the client makes on a form field before it is submitted.
     */
    enum Validation {
        isComputerNameOrIp, isDirectory, isNotWhiteSpace, isNotZero, isNumber, isPort, isPositiveInteger,
        isRequired, isTime
    }
}
