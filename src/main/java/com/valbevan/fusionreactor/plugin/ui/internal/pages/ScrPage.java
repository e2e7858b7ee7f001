/*
 * Builds a JSON page that reports Declarative Services components obtained from the Felix
 * ScrService. doCommand picks a table according to whether the request parameters contain "all".
 * The full table lists every component with its references. The issue table lists unsatisfied
 * references and immediate components that are not active. Both table methods look up the
 * ScrService through the bundle context, read the component array and release the service before
 * iterating, and the finished page JSON is passed to setPageString.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.felix.scr.Reference;
import org.apache.felix.scr.ScrService;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.osgi.framework.ServiceReference;

/**
 * Page to show components that are not satisfied
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ScrPage extends PageContributorImpl {


    /**
     * Each header array is paired with a width array of the same length, and setHeaders receives
     * them together.
     */
    private static final String[] UNSATISFIED_REFERENCES_HEADERS = new String[] { "Component", "Issue" };
    private static final double[] UNSATISFIED_REFERENCES_WIDTHS = new double[] { 50, 50 };
    private static final String[] ALL_REFERENCES_HEADERS = new String[] { "Component", "Relations" };
    private static final double[] ALL_REFERENCES_WIDTHS = new double[] { 50, 50 };

    /*
     * (non-Javadoc)
     * 
     * @see com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl#doCommand()
     */
    @Override
    public void doCommand() throws Exception {
        PageBuilder pageBuilder = new PageBuilder("Scr", "Scr Information");
        pageBuilder.addSetHomePageButton();

        // Only the presence of the "all" key matters; its value is never read.
        if (parameters.containsKey("all")) {
            buildFullTable(pageBuilder);
        } else {
            buildIssueTable(pageBuilder);
        }

        // If the ScrService reference is missing, the full view adds no table section at all,
        // while the issue view still shows a "None" row.
        setPageString(pageBuilder.toJSONString());
    }

    private void buildIssueTable(PageBuilder pageBuilder) {
        Map<String, List<String>> issuesByComponent = generateIssues();

        TableSectionBuilder tableSectionBuilder =
                pageBuilder.addTableSection("unsatified_table", "Scr Issues");
        tableSectionBuilder.setHeaders(UNSATISFIED_REFERENCES_HEADERS, UNSATISFIED_REFERENCES_WIDTHS);
        // The map is empty both when no component has issues and when ScrService is not
        // registered, so one "None" row covers both cases.
        if (issuesByComponent.isEmpty()) {
            tableSectionBuilder.addRow(new String[] { "None", "" });
        } else {
            // The TreeMap is iterated in class-name order, and each issue gets its own row that
            // repeats the component name. For example, two unsatisfied references on one component
            // give two rows, each labelled with that class name.
            for (Map.Entry<String, List<String>> entry : issuesByComponent.entrySet()) {
                String key = entry.getKey();
                List<String> issues = entry.getValue();
                for (String issue : issues) {
                    tableSectionBuilder.addRow(new String[] { key, issue });
                }
            }
        }
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl#getPageUrlId()
     */
    @Override
    protected String getPageUrlId() {
        return "scr";
    }

    private void buildFullTable(PageBuilder pageBuilder) {

        ServiceReference sr =
                context.getBundleContext().getServiceReference(ScrService.class.getName());
        if (sr == null) {
            return;
        }

        // The component array is fetched and the service is released at once; the component
        // objects are then used after ungetService.
        ScrService scr = (ScrService) context.getBundleContext().getService(sr);
        org.apache.felix.scr.Component[] components = scr.getComponents();
        context.getBundleContext().ungetService(sr);
        if (components == null) {
            return;
        }

        TableSectionBuilder tableSectionBuilder =
                pageBuilder.addTableSection("all_table", "Scr Components");
        tableSectionBuilder.setHeaders(ALL_REFERENCES_HEADERS, ALL_REFERENCES_WIDTHS);
        for (org.apache.felix.scr.Component component : components) {
            String componentName = component.getClassName();
            Reference[] references = component.getReferences();
            if (references != null) {
                // A component whose reference array is null or empty still gets one "None" row, so
                // every component appears at least once.
                if (references.length == 0) {
                    tableSectionBuilder.addRow(new String[] { componentName, "None" });
                } else {
                    for (int i = 0; i < references.length; i++) {
                        Reference ref = references[i];
                        String refName = ref.getName();
                        // Only the first reference row carries the component name, and later rows
                        // leave that cell blank. For example, references a and b give the rows
                        // [Name, "svcA @a"] and ["", "svcB @b"].
                        tableSectionBuilder.addRow(new String[] {
                                i == 0 ? componentName : "",
                                ref.getServiceName() + " @" + refName });
                    }
                }
            } else {
                tableSectionBuilder.addRow(new String[] { componentName, "None" });
            }
        }
    }

    /**
     * Generate the issues for components that are not satisfied<br/>
     * Or will not activate
     * 
     * @return The map of name and issues
     */
    private Map<String, List<String>> generateIssues() {
        Map<String, List<String>> results = new TreeMap<String, List<String>>();

        ServiceReference sr =
                context.getBundleContext().getServiceReference(
                                                               ScrService.class.getName());
        if (sr == null) {
            return results;
        }

        ScrService scr = (ScrService) context.getBundleContext().getService(sr);
        org.apache.felix.scr.Component[] components = scr.getComponents();
        context.getBundleContext().ungetService(sr);

        if (components != null) {
            for (org.apache.felix.scr.Component component : components) {
                String name = component.getClassName();

                // Issues are gathered per component first, so a component without issues never
                // creates a map entry.
                List<String> issues = new ArrayList<String>();
                Reference[] references = component.getReferences();
                if (references != null) {
                    for (Reference ref : references) {
                        if (!ref.isSatisfied()) {
                            String variable = ref.getName();

                            // An unsatisfied reference whose name is null produces no issue.
                            if (variable != null) {

                                issues.add("Reference '" + ref.getServiceName() + "' missing, variable='" + variable
                                        + "' is not satisfied.");
                            }
                        }
                    }
                }

                // An immediate component counts as failed in any state other than STATE_ACTIVE,
                // whether or not its references are satisfied.
                if (component.isImmediate() && component.getState() != org.apache.felix.scr.Component.STATE_ACTIVE) {
                    issues.add("Immediate component failed to activate");
                }

                if (!issues.isEmpty()) {
                    // computeIfAbsent merges the issues of components that share a class name
                    // under one key instead of overwriting earlier ones.
                    results.computeIfAbsent(name, key -> new ArrayList<String>()).addAll(issues);
                }
            }
        }

        return results;
    }

    /**
     * Both access-requirement overrides return fixed literals, so the page's requirements never
     * depend on request state.
     */
    @Override
    protected String getRequiredLicenceLevel() {
        return "noLicense";
    }

    @Override
    protected String getRequiredUserLevel() {
        return "none";
    }
}
