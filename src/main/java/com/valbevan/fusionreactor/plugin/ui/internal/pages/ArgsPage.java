/*
 * Builds a page that shows the JVM's startup arguments followed by the launch command as a single
 * code block. A system property can turn activation off. When activation is allowed, each command
 * runs buildPage, which wraps the section from buildArgsSection in a page and stores its JSON as
 * the page string.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.osgi.service.component.ComponentContext;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ArgsPage extends PageContributorImpl {

    /**
     * {@inheritDoc}
     */
    @Override
    @Activate
    protected void activate(ComponentContext component) {
        // Boolean.getBoolean is true only when the property exists and equals "true", ignoring
        // case. In that case the base activation is skipped entirely.
        if (Boolean.getBoolean("fr.page.args.disabled")) {
            return;
        }
        super.activate(component);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doCommand() throws Exception {
        buildPage();
    }

    /**
     * Gets the id of the page
     */
    @Override
    protected String getPageUrlId() {
        return "args";
    }

    /**
     * Build the page for the args.
     */
    private void buildPage() throws Exception {
        PageBuilder builder = new PageBuilder(getPageUrlId(), "Runtime Arguments");

        CustomSectionBuilder argsSectionBuilder = buildArgsSection();
        builder.addSection(argsSectionBuilder.getSection());

        setPageString(builder.toJSONString());
    }

    /**
     * Build the section showing the runtime arguments
     */
    public static CustomSectionBuilder buildArgsSection() {
        // join the input arguments
        StringBuilder sb = new StringBuilder();

        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();

        List<String> args = runtimeMXBean.getInputArguments();
        // Each argument is followed by one space. For arguments -Xmx1g and -Dx=1 and command "Main
        // a", the content becomes "-Xmx1g -Dx=1 Main a"; with no command, the trailing space
        // stays.
        for (String arg : args) {
            sb.append(arg);
            sb.append(" ");
        }

        // get the command that run FR
        String command = System.getProperty("sun.java.command");
        // The property is read from the running JVM and can be absent, so it is appended only when
        // it is present and non-empty.
        if (command != null && !command.isEmpty()) {
            sb.append(command);
        }

        CustomSection cs = new CustomSection("args_code", "code");
        cs.addValue("content", sb.toString());
        cs.setShowHeader(false);

        return new CustomSectionBuilder(cs);
    }
}
