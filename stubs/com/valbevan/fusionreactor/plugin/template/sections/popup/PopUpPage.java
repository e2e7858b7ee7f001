/* Stand-in for the host's template library: a page shown as a pop-up dialog. */
package com.valbevan.fusionreactor.plugin.template.sections.popup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.page.IPage;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;

/**
 * The dialog of a pop-up page: id, title, footer HTML, header and footer classes, controls at
 * the bottom and further script and style sources. PopUpPageBuilder adds the content.
 */
public class PopUpPage implements IPage {

    private final String id;
    private final String title;
    private String footer;
    private String footerClassname;
    private String headerClassname;
    private List<IControl> bottomControls = new ArrayList<IControl>();
    private final List<String> cssSources = new ArrayList<String>();
    private final List<String> jsSources = new ArrayList<String>();

    public PopUpPage(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setFooterClassname(String footerClassname) {
        this.footerClassname = footerClassname;
    }

    public void setHeaderClassname(String headerClassname) {
        this.headerClassname = headerClassname;
    }

    public void setBottomControls(List<IControl> bottomControls) {
        this.bottomControls = bottomControls == null ? new ArrayList<IControl>() : bottomControls;
    }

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
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", id);
        json.put("title", title);
        json.put("footer", footer);
        json.put("footerClassname", footerClassname);
        json.put("headerClassname", headerClassname);
        json.put("bottomControls", bottomControls);
        json.put("cssSources", cssSources);
        json.put("jsSources", jsSources);
        return SerializeJson.serialize(json);
    }
}
