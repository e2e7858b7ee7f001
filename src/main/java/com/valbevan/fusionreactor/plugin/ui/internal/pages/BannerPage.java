/*
 * Serves a form for posting a banner notification and, when that form is submitted, registers the
 * banner with the notification service. Each command first handles a possible submission and then
 * always rebuilds the same empty form, so the page returns to its blank state after posting.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.IBannerService;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * This class is used to display the banner creation page.
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class BannerPage extends PageContributorImpl {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private INotificationService notificationService;

    /**
     * Handle the request from the operator.
     *
     * @throws Exception
     */
    @Override
    protected void doCommand() throws Exception {
        String submit = (String) parameters.get("submit");
        // A banner is created only when the request carries both a submit flag and a priority. A
        // plain page load skips straight to building the form.
        if (submit != null && parameters.get("bannerPriority") != null) {
            String bannerTitle = (String) parameters.get("bannerTitle");
            String bannerText = (String) parameters.get("bannerText");
            // valueOf throws IllegalArgumentException for any name not declared in BannerPriority.
            // The drop-down below offers only INFO, WARN and ERROR, and these must stay in step
            // with those names.
            IBannerService.BannerPriority bannerSelection = IBannerService.BannerPriority.valueOf((String) parameters.get("bannerPriority"));

            // The priority's position in the enum's declaration order, cast to short, becomes the
            // notification's level. Reordering the enum constants therefore changes the level that
            // is sent.
            final int ordinal = bannerSelection.ordinal();
            DefaultNotification banner = new DefaultNotification(bannerTitle, bannerText, (short) ordinal, false, new INotificationSource() {
                @Override
                public String getID() {
                    return "Banner";
                }

                @Override
                public String getName() {
                    return "Banner";
                }
            });
            // The banner flag is set before registration, so the service receives the notification
            // already marked as a banner.
            banner.setBanner(true);
            notificationService.registerNotification(banner);

        }

        PageBuilder pageBuilder = new PageBuilder(getPageUrlId(), "Banner Priority");
        FormSectionBuilder formSection = pageBuilder.addFormSection("id", "Update Banner");

        formSection.addTextAreaField("bannerTitle", "Banner Title", "");
        formSection.addTextAreaField("bannerText", "Banner Info Text", "");
        formSection.addDropDownSelector("bannerPriority", "Banner Priority", "", new String[]{"INFO", "WARN", "ERROR"}, "INFO");
        formSection.setSubmitButton("Update Banner", Link.reactorCommand(getPageUrlId(), "&submit=true"));
        setPageString(pageBuilder.toJSONString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getPageUrlId() {
        return "banner";
    }

    protected void bindNotificationService(INotificationService notificationService) {
        this.notificationService = notificationService;
    }

    /**
     * Clears the field only if the departing service is the one held, so a replacement bound
     * earlier is not lost.
     */
    protected void unbindNotificationService(INotificationService service) {
        if (this.notificationService == service) {
            this.notificationService = null;
        }
    }
}
