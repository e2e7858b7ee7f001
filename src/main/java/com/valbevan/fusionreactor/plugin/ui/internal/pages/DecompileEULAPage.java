/*
 * Shows a pop-up page whose single paragraph section holds HTML text read from a classpath
 * resource. The content is built afresh on every command.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import com.valbevan.fusionreactor.plugin.template.builder.page.PopUpPageBuilder;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.toolkit.StreamUtils;

import java.io.InputStream;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class DecompileEULAPage extends PageContributorImpl {

    @Override
    protected void doCommand() throws Exception {
        PopUpPageBuilder builder = new PopUpPageBuilder("eula", "FusionReactor Decompiler EULA");

        InputStream in = DecompileEULAPage.class.getResourceAsStream("/decompile-eula.html");
        // The finally block closes the stream even when reading it or adding the section throws.
        // The null check covers a resource that could not be found.
        try {
            String eula = StreamUtils.streamToString(in);

            builder.addParagraphSection(eula, "eula");
        } finally {
            if (in != null) {
                in.close();
            }
        }

        setPageString(builder.toJSONString());
    }

    @Override
    protected String getPageUrlId() {
        return "decompile-eula";
    }

}
