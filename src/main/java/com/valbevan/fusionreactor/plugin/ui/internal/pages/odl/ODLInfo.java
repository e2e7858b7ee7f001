/*
 * Builds an administrator page that shows data from every registered IODLInfo provider, with one
 * two-column table section per provider. Providers are added and removed at runtime through the
 * OSGi bind and unbind methods, which update the shared list that doCommand reads while it
 * renders. doCommand builds the page with PageBuilder, adds a copy-to-clipboard button and its
 * script, and shows the table of contents only when a license service says the product is
 * licensed. The finished page is stored as a JSON string.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.odl;

import com.valbevan.fusionreactor.plugin.api.IODLInfo;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.osgi.framework.ServiceReference;

@SuppressWarnings("unchecked")
@Component (immediate = true, policy = ConfigurationPolicy.IGNORE)
public final class ODLInfo extends PageContributorImpl {

	@Reference (referenceInterface = IODLInfo.class, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, policy = ReferencePolicy.DYNAMIC, bind = "addInfo", unbind = "removeInfo")
	protected final List<IODLInfo> infos = new CopyOnWriteArrayList<IODLInfo>();

	// The fixed US locale keeps day and month names in English whatever the server's default
	// locale is.
	private static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("E, MMM d, yyyy - HH:mm:ss z", Locale.US);

	@SuppressWarnings({
					  "unused" })
	protected void addInfo(final IODLInfo provider) {
		infos.add(provider);
	}

	@SuppressWarnings({
					  "unused" })
	protected void removeInfo(final IODLInfo provider) {
		infos.remove(provider);
	}

	@Override
	protected void doCommand() throws Exception {
		final PageBuilder builder = new PageBuilder(getPageUrlId(), "ODL Information");

		addInfos(builder);

		builder.addTopControl(new ButtonControl("copy_to_clipboard", "Copy to Clipboard", "", IControl.Icon.copy, ""));

		builder.addSetHomePageButton();
		builder.addRefreshControl(PageBuilder.RefreshValue.None);
		builder.addJsSource(buildBundleResourceLink("/js/copytoclipboard.js"));
		// isLicensed returns false when no license service is registered, so in that case the
		// table of contents is hidden.
		if (isLicensed()) {
			builder.setShowToc(true);
		} else {
			builder.setShowToc(false);
		}
		setPageString(builder.toJSONString());
	}

	protected void addInfos(final PageBuilder builder) throws IOException {
		for (final IODLInfo info : infos) {
			final String title = info.getTitle();
			// The section id is the provider's title with a fixed prefix, so it depends on the
			// title being usable inside an id.
			final TableSectionBuilder tableSectionBuilder = builder.addTableSection("odlInfo_" + title, title);
			tableSectionBuilder.setShowHeader(true);

			// Both header labels are empty, and the key column gets 20 of the width and the value
			// column 80.
			tableSectionBuilder.setHeaders(new String[]{ "", "" }, new double[]{ 20, 80 });

			Object value;

			final Map<String, Object> data = info.getInfo();

			// When a provider returns a null map, its section is still added but has headers and
			// no rows.
			if (data != null) {
				for (final String key : data.keySet()) {
					final RowBuilder rowBuilder = tableSectionBuilder.addRow();

					rowBuilder.addCell(key);

					value = data.get(key);
					if (value instanceof Date) {
						rowBuilder.addCell(DATETIME_FORMAT.format((Date) value));
					} else if (value instanceof Throwable) {
						final StringBuilder html = new StringBuilder();
						// Throwable values are rendered as HTML rather than plain text, so that
						// every exception in the cause chain can be shown together with its stack
						// trace.
						html.append("<div style='text-align:right!important;'>");

						Throwable t = (Throwable) value;

						// render every exception in the cause chain with its stack trace
						while (t != null) {
							// The exception text is escaped because it goes into HTML; for
							// example, a message containing <init> becomes &lt;init&gt;.
							html.append("<b>" + escapeHtml(t.toString()) + "</b><br>");
							Formatter.stackTraceToHTMLString(t, html);
							t = t.getCause();
						}
						html.append("</div>");
						rowBuilder.addCell(html.toString());
					} else {
						// A null value is shown as the literal word null instead of an empty cell.
						rowBuilder.addCell(value == null ? "null" : String.valueOf(value));
					}

				}
			}
		}
	}

	// Replaces the five HTML-special characters with entities and copies every other character
	// unchanged; for example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. The text must not be
	// null.
	private static String escapeHtml(final String text) {
		final StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			switch (c) {
				case '&':
					out.append("&amp;");
					break;
				case '<':
					out.append("&lt;");
					break;
				case '>':
					out.append("&gt;");
					break;
				case '"':
					out.append("&quot;");
					break;
				case '\'':
					out.append("&#39;");
					break;
				default:
					out.append(c);
			}
		}
		return out.toString();
	}


	@Override
	protected String getPageUrlId() {
		return "odlInfo";
	}

	@Override
	protected String getRequiredLicenceLevel() {
		return "noLicense";
	}

	@Override
	protected String getRequiredUserLevel() {
		return "administrator";
	}

	private boolean isLicensed() {
		// The license service is looked up again on every render, so a service registered or
		// removed later is picked up on the next refresh.
		ServiceReference sr = context.getBundleContext().getServiceReference(IODLicenseService.class.getName());
		if (sr != null) {
			IODLicenseService odlService = (IODLicenseService) context.getBundleContext().getService(sr);
			if (odlService.isLicensed()) {
				return true;
			}
			return false;
		}
		return false;
	}

}
