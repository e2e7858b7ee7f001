/* Stand-in for the host's template library: builds a pop-up (dialog) page as JSON. */
package com.valbevan.fusionreactor.plugin.template.builder.page;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.IPage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;
import com.valbevan.fusionreactor.plugin.template.sections.custom.TextSection;
import com.valbevan.fusionreactor.plugin.template.sections.popup.PopUpPage;

/**
 * A page shown as a dialog: everything a page has, plus the dialog's footer, bottom buttons and
 * close settings. Its JSON is the page JSON with type "popup", the PopUpPage's keys and "locked",
 * "showClose", "closeLabel".
 */
public class PopUpPageBuilder extends PageBuilder {

    private final PopUpPage popUpPage;
    private final List<IControl> bottomControls = new ArrayList<IControl>();
    private boolean locked;
    private boolean showClose = true;
    private String closeLabel;

    public PopUpPageBuilder(String id, String title) {
        this(id, title, new PopUpPage(id, title));
    }

    public PopUpPageBuilder(PopUpPage popUpPage) {
        this(null, null, popUpPage);
    }

    private PopUpPageBuilder(String id, String title, PopUpPage popUpPage) {
        super(id, title);
        this.popUpPage = popUpPage;
    }

    /**
     * @return the PopUpPage
     */
    @Override
    public IPage getPage() {
        return popUpPage;
    }

    /**
     * The dialog cannot be closed by clicking outside it or pressing escape.
     */
    public void lock() {
        locked = true;
    }

    /**
     * Shows the close button with that label.
     */
    public void showClose(String label) {
        showClose = true;
        closeLabel = label;
    }

    public void hideClose() {
        showClose = false;
    }

    public ButtonControl addBottomButton(String id, String label, String link) {
        ButtonControl button = new ButtonControl(id, label, link);
        bottomControls.add(button);
        return button;
    }

    /**
     * Adds a text section of the HTML with that id and CSS class "paragraph".
     */
    public void addParagraphSection(String html, String id) {
        addSection(new TextSection(id, html, "", "paragraph"));
    }

    /**
     * Adds a "code" custom section with a title and values "content" and "class".
     */
    public void addCodeSection(String title, String code, String css) {
        CustomSection section = new CustomSection(nextId("code_"), title, "code");
        section.addValue("content", code);
        section.addValue("class", css);
        addSection(section);
    }

    @Override
    @SuppressWarnings("unchecked")
    Map<String, Object> getJsonObject() {
        Map<String, Object> json = super.getJsonObject();
        json.put("type", "popup");
        json.put("locked", locked);
        json.put("showClose", showClose);
        json.put("closeLabel", closeLabel);
        List<Object> bottom = new ArrayList<Object>(bottomControls);
        Map<String, Object> page = (Map<String, Object>) SerializeJson.deSerialize(popUpPage.toJSONString());
        for (Map.Entry<String, Object> entry : page.entrySet()) {
            Object mine = json.get(entry.getKey());
            if (mine instanceof List) {
                List<Object> merged = new ArrayList<Object>((List<Object>) mine);
                merged.addAll((List<Object>) entry.getValue());
                json.put(entry.getKey(), merged);
            } else if (entry.getValue() != null || !json.containsKey(entry.getKey())) {
                json.put(entry.getKey(), entry.getValue());
            }
        }
        Object pageBottom = json.get("bottomControls");
        if (pageBottom instanceof List) {
            bottom.addAll((List<Object>) pageBottom);
        }
        json.put("bottomControls", bottom);
        return json;
    }
}
