/*
 * Serves the notifications page. On each request, doCommand applies any "cmd" parameter to the
 * notification manager. setStates then scans all notifications to set three shared flags, and
 * buildPage reads those flags for the bulk buttons and lists the newest notifications as table
 * rows. Row ids are notification hash codes, which the row buttons send back as the "id" parameter
 * for the private doCommand to resolve. A licensing error while marking read replaces the page
 * with an error response instead of the normal build.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.notifications;

import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationManager;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.plugin.api.IODLNotifications;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Declared immediate with configuration ignored, so the component activates as soon as its
 * mandatory references are bound, without needing any configuration.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class Notifications extends PageContributorImpl {
  /**
   * Caps how many notifications sortNotifications keeps, so at most the newest 1000 are shown.
   */
  private static final int MAX_NOTIFICATION_SHOW = 1000;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private INotificationService notificationService;

  /**
   * Not injected. activate fills it from notificationService, and every page method relies on it
   * being set.
   */
  private INotificationManager notificationManager;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private EventAdmin eventAdmin;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IODLNotifications odlNotifications;

  @Override
  protected void activate(ComponentContext context) {
    super.activate(context);
    // The notification service is a mandatory reference, so it is bound before activation reaches
    // this call.
    notificationManager = notificationService.getManagerInstance();
  }

  @Override
  protected String getPageUrlId() {
    return "notifications";
  }

  /**
   * Headers and widths pair by index, and the widths add up to 100. Rows add five cells and attach
   * their buttons as actions, and buildPage hides the header row.
   */
  private static final String[] HEADERS = {"Origin", "Time", "Severity", "Title", "Message", ""};
  private static final double[] WIDTHS = {15, 8, 10, 10, 32, 25};

  @Override
  public void doCommand() throws Exception {
    boolean inError = false;
    // With no "cmd" parameter the page is only rebuilt.
    if (parameters.containsKey("cmd")) {
      String cmd = (String) parameters.get("cmd");
      // A true result means markAsReadLicensing has already set an error response as the page
      // string.
      inError = doCommand(cmd);
    }
    // This runs after the command so the bulk buttons reflect the state the command left behind.
    setStates();
    // Skipping buildPage keeps the error response from being overwritten.
    if (!inError)
      setPageString(buildPage());
  }

  private String buildPage() {
    PageBuilder pageBuilder = new PageBuilder(getPageUrlId(), "Notifications");

    pageBuilder.addRefreshControl(PageBuilder.RefreshValue.Five);
    pageBuilder.addCssSource("css/noti.css");

    pageBuilder.addSetHomePageButton();

    TableSectionBuilder tsb = pageBuilder.addTableSection("noti_notifications", "Notifications", HEADERS, WIDTHS);
    tsb.setShowHeader(false);

    // The count is used only to flag the bulk buttons when there are no notifications at all.
    final int notiCount = notificationManager.getNotifications().length;

    // The last argument is true when there are no notifications or the matching setStates flag is
    // false, for example when no unseen notification can be marked read. The event function sends
    // the same command link as a background command.
    IControl control = tsb.addTopButton("noti_allRead", "Mark All Read", Link.reactorCommand(getPageUrlId(), "&cmd=markallread"), notiCount == 0 || !areUnseenNotifications);
    control.setEventFunction("backgroundCmd", new String[]{Link.reactorCommand(getPageUrlId(), "&cmd=markallread")});

    control = tsb.addTopButton("noti_allUnread", "Mark All Unread", Link.reactorCommand(getPageUrlId(), "&cmd=markallunread"), notiCount == 0 || !areSeenNotifications);
    control.setEventFunction("backgroundCmd", new String[]{Link.reactorCommand(getPageUrlId(), "&cmd=markallunread")});

    control = tsb.addTopButton("noti_removeAll", "Remove All", Link.reactorCommand(getPageUrlId(), "&cmd=removeall"), notiCount == 0 || !isDismissable);
    control.setEventFunction("backgroundCmd", new String[]{Link.reactorCommand(getPageUrlId(), "&cmd=removeall")});

    tsb.setEmptyMessage("There are currently no Notifications");

    INotification[] notifications = sortNotifications();

    addNotifications(notifications, tsb);

    return pageBuilder.toJSONString();
  }

  private INotification[] sortNotifications() {
    INotification[] notifications = notificationManager.getNotifications();
    // Sorts newest first. Comparing d1 to d0 reverses created-time order, so a later notification
    // comes earlier.
    Arrays.sort(notifications, new Comparator<INotification>() {
      @Override
      public int compare(INotification n0, INotification n1) {
        Date d0 = new Date(n0.getCreated());
        Date d1 = new Date(n1.getCreated());
        return d1.compareTo(d0);
      }
    });

    // A copy is made only above 1000. With 1500 notifications, the first 1000 after sorting, the
    // newest, are kept.
    if (notifications.length > MAX_NOTIFICATION_SHOW) {
      INotification[] copy = new INotification[MAX_NOTIFICATION_SHOW];
      System.arraycopy(notifications, 0, copy, 0, MAX_NOTIFICATION_SHOW);
      notifications = copy;
    }
    return notifications;
  }

  private void addNotifications(INotification[] notifications, TableSectionBuilder tsb) {
    for (INotification notification : notifications) {
      // The hash code becomes both the row id and the id in the delete and toggle links. The
      // private doCommand maps it back with Integer.valueOf and findByHashCode.
      String id = String.valueOf(notification.hashCode());
      Row row = new Row(id);

      row.addCell(new Cell(notification.getSource().getName()));

      Cell cell = new Cell(Formatter.formatDate(new Date(notification.getCreated())));
      cell.addExtra(Formatter.formatTime(new Date(notification.getCreated())));

      row.addCell(cell);
      row.addCell(new Cell(DefaultNotification.decodeSeverity(notification.getSeverity())));

      // Title and message are HTML-escaped unless the notification allows raw HTML.
      if (notification.allowRawHTML()) {
        row.addCell(new Cell(notification.getTitle()));
        row.addCell(new Cell(notification.getMessage()));
      } else {
        row.addCell(new Cell(Formatter.htmlEscape(notification.getTitle())));
        row.addCell(new Cell(Formatter.htmlEscape(notification.getMessage())));
      }

      row.setCellClasses(notification.isSeen() ? "seen" : "");

      // The remove button depends only on dismissable, so a permanent dismissable notification
      // gets one here, while "removeall" skips permanent notifications.
      if (notification.isDismissable()) {

        ButtonControl remove = new ButtonControl("noti_remove", "Remove", "", IControl.Icon.remove);
        remove.setEventFunction("backgroundCmd", new String[]{Link.reactorCommand(getPageUrlId(), "&cmd=delete&id=" + id)});
        row.addAction(remove);
      }

      // Permanent notifications get no read or unread button. Others get one toggle button
      // labelled by their current seen state, which is disabled when that change is not allowed.
      if (!notification.isPermanent()) {
        if (notification.isSeen()) {
          ButtonControl markUnread = new ButtonControl("noti_unread", "Mark Unread", "", IControl.Icon.tag);
          markUnread.setEventFunction("backgroundCmd", new String[]{Link.reactorCommand(getPageUrlId(), "&cmd=toggle&id=" + id)});
          row.addAction(markUnread);

          if (!notification.isCanBeMarkedAsUnread()) {
            markUnread.setDisabled(true);
          }
        } else if (!notification.isSeen()) {
          ButtonControl markRead = new ButtonControl("noti_read", "Mark Read", "", IControl.Icon.tag);
          markRead.setEventFunction("backgroundCmd", new String[]{Link.reactorCommand(getPageUrlId(), "&cmd=toggle&id=" + id)});
          row.addAction(markRead);

          if (!notification.isCanBeMarkedAsRead()) {
            markRead.setDisabled(true);
          }
        }
      }
      tsb.addRow(row);
    }
  }

  private boolean doCommand(String cmd) {
    // Bulk commands apply only without an "id" parameter. With an id, even "markallread" is
    // treated as a single-notification command, matches no branch and only fires the event.
    if (!parameters.containsKey("id")) {
      if (cmd.equalsIgnoreCase("markallread")) {
        for (INotification noti : notificationManager.getNotifications()) {
          if (!noti.isPermanent()) {
            if (noti.isCanBeMarkedAsRead()) {
              notificationManager.setSeen(noti, true);
              // The first licensing error stops the loop and leaves later notifications unchanged.
              // Returning true makes the error page stand.
              if (markAsReadLicensing(noti))
                return true;
            }
          }
        }
        // Bulk commands return without calling fireEvent.
        return false;
      } else if (cmd.equalsIgnoreCase("markallunread")) {
        for (INotification noti : notificationManager.getNotifications()) {
          if (!noti.isPermanent()) {
            if (noti.isCanBeMarkedAsUnread()) {
              notificationManager.setSeen(noti, false);
            }
          }
        }
        return false;
      } else if (cmd.equalsIgnoreCase("removeall")) {
        for (INotification noti : notificationManager.getNotifications()) {
          // Remove All skips permanent notifications even when they are dismissable.
          if (!noti.isPermanent()) {
            if (noti.isDismissable()) {
              notificationManager.deleteByHashCode(noti.hashCode());
            }
          }
        }
        return false;
      }
    }

    String id = (String) parameters.get("id");

    // Integer.valueOf throws NumberFormatException for a missing or non-numeric id.
    INotification notification = notificationManager.findByHashCode(Integer.valueOf(id));

    // An id that matches no notification changes nothing and fires no event.
    if (notification == null)
      return false;

    if (cmd.equalsIgnoreCase("delete")) {
      notificationManager.deleteByHashCode(Integer.valueOf(id));
    } else if (cmd.equalsIgnoreCase("toggle")) {
      boolean seen = notification.isSeen();
      notificationManager.setSeen(notification, !seen);
      return markAsReadLicensing(notification);
    } else if (cmd.equalsIgnoreCase("markRead")) {
      notificationManager.setSeen(notification, true);
      return markAsReadLicensing(notification);
    }

    // Delete and unmatched commands reach this event. Toggle and markRead return before it.
    fireEvent();
    return false;
  }

  /**
   * These flags pass state from setStates to buildPage within one request. setStates resets them
   * each time, so it must run before buildPage.
   */
  boolean areUnseenNotifications = false;
  boolean areSeenNotifications = false;
  boolean isDismissable = false;

  private void setStates() {
    areUnseenNotifications = false;
    areSeenNotifications = false;
    isDismissable = false;
    INotification[] notifications = notificationManager.getNotifications();
    for (INotification notification : notifications) {
      // isDismissable becomes true when any notification is dismissable, permanent or not.
      if (notification.isDismissable() && !isDismissable) {
        isDismissable = true;
      }
      if (notification.isSeen()) {
        // A seen notification counts only if it may be marked unread, and an unseen one only if it
        // may be marked read.
        if (!areSeenNotifications && notification.isCanBeMarkedAsUnread()) {
          areSeenNotifications = true;
        }
      } else if (!areUnseenNotifications && notification.isCanBeMarkedAsRead()) {
        areUnseenNotifications = true;
      }
    }
  }

  private void fireEvent() {
    // EventAdmin.postEvent delivers the "tocRefreshEvent" asynchronously, with an empty property
    // map.
    eventAdmin.postEvent(new Event("tocRefreshEvent", new HashMap<String, String>()));
  }

  /**
   * Marks the notification as read in licensing if the value of the notification
   * indicates that the notification is a license issue and has not been marked as
   * read in licensing.
   *
   * @param notification the notification to mark
   * @return true if licensing returned an error message
   */
  private boolean markAsReadLicensing(INotification notification) {
    String licensingId = notification.getLicensingId();
    // Only notifications from the source "licenseService" that carry a licensing id are reported
    // to licensing.
    if (notification.getSource().getID().equals("licenseService")) {
      if (licensingId != null) {
        final String toastMessage = odlNotifications.markAsRead(licensingId);
        // Both a null result and the text "null" mean no error.
        if (toastMessage != null && !toastMessage.equals("null")) {
          //license service returns a valid error message
          notificationManager.setSeen(notification, false);
          setPageString(ResponsePage.errorResponse(toastMessage).toJSONString());
          return true;
        }
      }
    }
    return false;
  }

  protected void bindNotificationService(INotificationService notificationService) {
    this.notificationService = notificationService;
  }

  protected void unbindNotificationService(INotificationService service) {
    // The field is cleared only if the departing service is the one held, so a replacement bound
    // first is kept.
    if (this.notificationService == service)
      this.notificationService = null;
  }

  protected void bindEventAdmin(EventAdmin eventAdmin) {
    this.eventAdmin = eventAdmin;
  }

  protected void unbindEventAdmin(EventAdmin admin) {
    if (this.eventAdmin == admin)
      this.eventAdmin = null;
  }

  protected void bindOdlNotifications(IODLNotifications odlNotifications) {
    this.odlNotifications = odlNotifications;
  }

  protected void unbindOdlNotifications(IODLNotifications notifications) {
    if (this.odlNotifications == notifications) {
      this.odlNotifications = null;
    }
  }
}
