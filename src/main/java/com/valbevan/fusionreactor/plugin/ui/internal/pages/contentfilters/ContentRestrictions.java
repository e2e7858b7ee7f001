/*
 * Defines the admin page for the rules that decide which requests go through the
 * search-and-replace content filters, stored under "stringfilter.pagelist.". It relies on
 * FormTableImpl for the table rows and base form fields, and adds its own keys, titles, empty
 * message and a description placed inside the form. The table title reads the pagelist meaning
 * setting to say whether matching requests are filtered or ignored, and the submit button gets a
 * URL check hooked in before it.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.contentfilters;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.DescriptionField;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.IField;
import com.valbevan.fusionreactor.plugin.ui.extendables.formtable.FormTableImpl;

import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class ContentRestrictions extends FormTableImpl {

    /**
     * Description text displayed in the form
     */
    private static final String FORM_DESCRIPTION = "These restrictions control which requests FusionReactor will run through the <a href='"
            + Link.reactorCommand("searchreplace")
            + "'>Search And Replace</a> filters. "
            + "You can change the behavior of the rules (Ignore or Protect) on the <a href='"
            + Link.reactorCommand("contentSettings")
            + "'>Filter Settings</a> page. "
            + "To filter or exclude requests of a certain type, simply add a pattern that matches "
            + "the request name. Please Note: You can use Regular Expressions as your filter rule.";

    /**
     * Mandatory service, set and cleared through bindConfiguration and unbindConfiguration.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    @Override
    public String getPageTitle() {
        return "Filter Restrictions";
    }

    @Override
    protected String getRequiredUserLevel() {
        return "manager";
    }

    @Override
    public String getPageId() {
        return "contentRestrictions";
    }

    public String getPageParent() {
        return "Content Filters";
    }

    @Override
    public String getPageParentId() {
        return "contentfilters";
    }

    @Override
    public IConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public String getFormTitle() {
        // A missing "id" parameter means add mode; any id, even an empty string, gives the edit
        // wording.
        final String id = (String) parameters.get("id");
        if (id == null) {
            return "Add Filter Restriction";
        }
        return "Edit Filter Restriction";
    }

    @Override
    public String getFormSubmitButtonLabel() {
        final String id = (String) parameters.get("id");
        if (id == null) {
            return "Add Restriction";
        }
        return "Save Restriction";
    }

    @Override
    public String getTableTitle() {
        // The count is read with no default here; the "s" is added only above 1, and only an exact
        // "INCLUDE" meaning gives "Filter" wording.
        int count = configuration.getIntValue(getConfigCountString());
        boolean matches = configuration.getStringValue("stringfilter.pagelist.meaning").equals("INCLUDE");
        return "Existing FusionReactor Restriction" + (count > 1 ? "s" : "") + " - " + (matches ? "Filter " : "Ignore ") + "requests that match these rules";
    }

    @Override
    public String getConfigPrefix() {
        // Base prefix for this page's keys, such as the "stringfilter.pagelist.count" and
        // "stringfilter.pagelist.meaning" entries used here.
        return "stringfilter.pagelist.";
    }

    @Override
    public List<IField> getFormFields(String idPlaceholder) {
        // Inserting at size()-1 keeps the base list's last field at the end; for base fields [A,
        // B, Z] the result is [A, B, description, Z].
        List<IField> fields = super.getFormFields(idPlaceholder);
        IField des = new DescriptionField("one_id", FORM_DESCRIPTION, "center");
        fields.add(fields.size() - 1, des);
        return fields;
    }

    @Override
    public String getConfigCountString() {
        return "stringfilter.pagelist.count";
    }

    @Override
    public String getEmptyMessage() {
        return "There are currently no restrictions.";
    }

    @Override
    public void customizeFormButton(IControl submitButton) {
        // The argument is the config prefix with dots turned into double underscores plus "id__",
        // the same form-field naming the base fields are expected to use for this prefix.
        submitButton.setBefore("validateURL", new String[] { "stringfilter__pagelist__id__" });
    }

    /**
     * Stores the service supplied by the component runtime.
     */
    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        // Clears the field only if it still holds the service being unbound, so a newer binding
        // survives a late unbind.
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }
}
