package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.docker.IMachineInfo;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TabSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.server.discovery.api.IServer;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.toolkit.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.hyperic.sigar.NetInfo;
import org.hyperic.sigar.Sigar;

/**
 * Server information ui
 */
@Component(policy = ConfigurationPolicy.IGNORE)
public class ServerInfoPage extends PageContributorImpl {

  /**
   * These mandatory references must all be bound before the component activates, so the fields are
   * non-null while pages are built.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IServerLookup serverInfo;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration frConfig;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IMachineInfo machineInfo;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private ILicense license;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IVersion version;

  /**
   * Cached OS start time in epoch millis, see getSystemStartTime.
   */
  private long startTime = -1;

  @Override
  protected void doCommand() throws Exception {
    // A new Sigar is created and closed for each request, but the system start time taken through
    // it is cached across requests.
    Sigar sigar = new Sigar();
    PageBuilder builder = new PageBuilder(getPageUrlId(), "Server Information");

    builder.addTopControl(new ButtonControl("copy_to_clipboard", "Copy to Clipboard", "", IControl.Icon.copy, ""));
    // add some standard controls
    builder.addSetHomePageButton();
    builder.addRefreshButton();

    // add some extra css
    builder.addCssSource("css/extra.css");

    // add some extra js
    builder.addJsSource(buildBundleResourceLink("/js/copytoclipboard.js"));

    // only show the table of contents when licensed
    if (license.isLicensed()) {
      // The table of contents shows only when licensed, although the page itself needs no license
      // level.
      builder.setShowToc(true);
    } else {
      builder.setShowToc(false);
    }

    // prepare Tab Section builder
    TabSectionBuilder tabSection = builder.addTabSection("pages", "");

    // prepare Tab Page's
    TabPageBuilder page1 = tabSection.addTabPage("page", "Overview");
    // we use a column section for an overlap-free layout
    ColumnSection columns = new ColumnSection("row1_columns", "");
    // add left/right section to page
    page1.addSection(columns);

    // create a new table section builder to generate our data
    TableSectionBuilder systemTable = buildSystemTable(sigar);
    // add the table as a section
    columns.addLeftSection(systemTable.getSection());

    // create a new table section builder to generate our data
    TableSectionBuilder applicationServerTable = buildApplicationServerTable();
    // add the table as a section
    columns.addRightSection(applicationServerTable.getSection());

    // create a new table section builder to generate our data
    TableSectionBuilder javaTable = buildJavaTable();
    // add the table as a section
    columns.addLeftSection(javaTable.getSection());

    // create a new table section builder to generate our data
    TableSectionBuilder fusionReactorTable = buildFusionReactorInfoTable();
    // add the table as a section
    columns.addRightSection(fusionReactorTable.getSection());

    // create a new table section builder to generate our data
    TableSectionBuilder netTable = buildNetworkTable(sigar);
    // add the table as a section
    columns.addRightSection(netTable.getSection());

    // Boolean.getBoolean is true only when the property is set to "true", ignoring case, so the
    // tab shows when the property is absent. The same holds for the next two tabs.
    if (!Boolean.getBoolean("fr.page.args.disabled")) {
      // create a new Tab Page
      TabPageBuilder page2 = tabSection.addTabPage("page2", "Runtime Arguments");

      // Create args table section, and add it to our page
      page2.addSection(ArgsPage.buildArgsSection().getSection());
    }

    if (!Boolean.getBoolean("fr.page.props.disabled")) {
      // create a new Tab Page
      TabPageBuilder page3 = tabSection.addTabPage("page3", "System Properties");
      // Create props table section, and add it to our page
      page3.addSection(PropertiesPage.buildPropertiesTable().getSection());
    }

    if (!Boolean.getBoolean("fr.page.env.disabled")) {
      // create a new Tab Page
      TabPageBuilder page4 = tabSection.addTabPage("page4", "Environment");

      // Create env table section, and add it to our page
      page4.addSection(EnvironmentPage.buildEnvTable().getSection());
    }

    // buildDockerTable is reached only through this check, so its "Is a docker?" row always reads
    // "Yes" here.
    if (machineInfo.isInDocker()) {
      // create a new Tab Page
      TabPageBuilder page5 = tabSection.addTabPage("page5", "Docker Info");

      // Create docker table section, and add it to our page
      page5.addSection(buildDockerTable().getSection());
    }
    sigar.close();
    // finally set the page string
    setPageString(builder.toJSONString());
  }

  @Override
  protected String getPageUrlId() {
    return "serverInfo";
  }

  @Override
  protected String getRequiredLicenceLevel() {
    return "noLicense";
  }

  @Override
  protected String getRequiredUserLevel() {
    return "administrator";
  }

  public static String convertKey(String str) {
    // replaceAll takes a regex, and only the lowercase spelling is replaced before the key is
    // reformatted.
    return StringUtils.convertKey(str.replaceAll("coldfusion", "ColdFusion"), false);
  }

  /**
   * Splits a path list on the platform separator and drops empty entries. Each kept entry ends
   * with the separator and entries after the first are joined with a line break, e.g. "a::b" on
   * Unix gives "a:</br>b:". Null and empty input come back unchanged.
   */
  public static String formatPath(final String str) {
    if (str == null || str.isEmpty()) {
      return str;
    }
    StringBuilder buf = new StringBuilder();
    String[] parts = str.split(File.pathSeparator);
    for (int i = 0; i < parts.length; i++) {
      String part = parts[i];
      if (part.isEmpty()) {
        continue;
      }
      if (buf.length() > 0) {
        buf.append("</br>");
      }
      buf.append(part);
      buf.append(File.pathSeparatorChar);
    }
    return buf.toString();
  }

  /**
   * Get the OS start time
   *
   * @param sigar The sigar lib to use
   */
  private long getSystemStartTime(Sigar sigar) {
    // The start time is worked out once per instance and reused on later page loads. -1 means not
    // yet computed, and 0 means the lookup failed, so a failure is not retried.
    if (startTime == -1) {
      try {
        final double upTimeSeconds = sigar.getUptime().getUptime();
        // The cast binds before the multiply, so fractional seconds are dropped first: an uptime
        // of 3600.7 s gives 3600 * 1000 = 3,600,000 ms.
        final long upTimeDelta = (long) upTimeSeconds * 1000;
        startTime = System.currentTimeMillis() - upTimeDelta;
      } catch (Throwable ignored) {
        startTime = 0;
      }
    }
    return startTime;
  }

  /**
   * Get the system up time
   *
   * @param sigar The sigar lib to use
   */
  private long getSystemUpTime(Sigar sigar) {
    long systemStartTime = getSystemStartTime(sigar);
    // A start time of 0 marks a failed lookup, so -1 is returned and the caller leaves out the
    // up-time row.
    if (systemStartTime <= 0) {
      return -1;
    }
    return System.currentTimeMillis() - systemStartTime;
  }

  /**
   * Build the Network Table section
   */
  private static TableSectionBuilder buildNetworkTable(final Sigar sigar) {
    final TableSectionBuilder networkTable = new TableSectionBuilder(new TableSection("network_table", ""));

    // this table has no header
    networkTable.setShowHeader(false);
    // set up the header info
    networkTable.setHeaders(new String[]{"Network Details", ""}, new double[]{20, 80});

    // Throwable is caught so that a Sigar failure, such as a missing native library, only leaves
    // out the host and DNS rows. The interface rows below still come from the JDK.
    try {
      NetInfo netInfo = sigar.getNetInfo();
      networkTable.addRow(new String[]{"Host Name", netInfo.getHostName()});
      networkTable.addRow(new String[]{"Domain Name", netInfo.getDomainName()});
      networkTable.addRow(new String[]{"Default GateWay", netInfo.getDefaultGateway()});
      networkTable.addRow(new String[]{"Primary DNS", netInfo.getPrimaryDns()});
      String secondaryDns = netInfo.getSecondaryDns();
      // The secondary DNS row appears only when there is a value.
      if (secondaryDns != null && !secondaryDns.isEmpty()) {
        networkTable.addRow(new String[]{"Secondary DNS", secondaryDns});
      }
    } catch (Throwable ignored) {}

    try {
      // get a list of all the current network interfaces
      Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
      // add each interface to the table
      for (NetworkInterface net : Collections.list(nets)) {
        // Interfaces that are down and loopback interfaces are skipped.
        if (!net.isUp() || net.isLoopback()) {
          continue;
        }
        boolean isFirst = true;
        // get all addresses for this nic
        Enumeration<InetAddress> addresses = net.getInetAddresses();
        // add each ip address
        while (addresses.hasMoreElements()) {
          InetAddress address = addresses.nextElement();
          // Only the first address of an interface carries its name. Later addresses get a blank
          // label, so they read as a group.
          if (isFirst) {
            networkTable.addRow(new String[]{"Interface " + net.getName(), address.getHostAddress()});
          } else {
            networkTable.addRow(new String[]{"", address.getHostAddress()});
          }
          isFirst = false;
        }
      }
    } catch (IOException e) {
      // ignore failures listing the interfaces
    }
    return networkTable;
  }

  private TableSectionBuilder buildDockerTable() {
    final TableSectionBuilder dockerTable = new TableSectionBuilder(new TableSection("docker_table", "Docker Info"));

    dockerTable.getSection().setWide(false);
    dockerTable.setShowHeader(false);

    dockerTable.setHeaders(new String[]{"Property", "Value"}, new double[]{25, 75});

    String amIDocker = (machineInfo.isInDocker() ? "Yes" : "No");
    String sessionID = machineInfo.getSessionID();
    // Null and empty session ids both become "". Values passed through String.valueOf below show
    // null as "null".
    if (sessionID == null || "".equals(sessionID)) {
      sessionID = "";
    }
    String productUUID = machineInfo.getProductUUID();
    String moboInfo = machineInfo.getMotherboardInfo();
    String containerIDShort = machineInfo.getContainerID();
    if (containerIDShort == null) {
      containerIDShort = "";
    }

    // The full container id is derived from the cgroup data.
    String containerIDLong = machineInfo.getFullContainerID(machineInfo.getCGroups());
    if (containerIDLong == null) {
      containerIDLong = "";
    }

    String dockEnvExists = String.valueOf(machineInfo.dockerEnvExists());
    String cGroups = String.valueOf(machineInfo.getCGroups());
    String fsData = String.valueOf(machineInfo.getFSData());
    String kernelData = String.valueOf(machineInfo.getKernel());
    String bootID = String.valueOf(machineInfo.getBootID());

    dockerTable.addRow(new String[]{"Is a docker?", amIDocker});
    dockerTable.addRow(new String[]{"Dockerenv - exists", dockEnvExists});
    dockerTable.addRow(new String[]{"Boot id", bootID});
    dockerTable.addRow(new String[]{"Session id", sessionID});
    dockerTable.addRow(new String[]{"Machine UUID", productUUID});
    dockerTable.addRow(new String[]{"Kernel data", kernelData});
    dockerTable.addRow(new String[]{"Motherboard information", moboInfo});
    dockerTable.addRow(new String[]{"Container ID - Truncated", containerIDShort});
    dockerTable.addRow(new String[]{"Container ID - Untruncated", containerIDLong});
    dockerTable.addRow(new String[]{"CGroups", cGroups});
    dockerTable.addRow(new String[]{"FSdata", fsData});

    return dockerTable;
  }

  /**
   * Build the FusionReactor table section
   */
  private TableSectionBuilder buildFusionReactorInfoTable() {

    // create a table struct to hold the table
    final TableSectionBuilder frTable = new TableSectionBuilder(new TableSection("fr_table", ""));

    // this table has no header
    frTable.setShowHeader(false);
    // set up the header info
    frTable.setHeaders(new String[]{"FusionReactor Details", ""}, new double[]{20, 80});

    frTable.addRow(new String[]{"Product", "FusionReactor"});
    frTable.addRow(new String[]{"Product Version", version.getVersion()});
    frTable.addRow(new String[]{"Product Major", String.valueOf(version.getMajor())});
    frTable.addRow(new String[]{"Product Minor", String.valueOf(version.getMinor())});
    frTable.addRow(new String[]{"Product Micro", String.valueOf(version.getMicro())});
    frTable.addRow(new String[]{"Product Build", version.getBuildString()});

    frTable.addRow(new String[]{"Instance Name", frConfig.getStringValueOrDefault("name", "")});
    frTable.addRow(new String[]{"Instance Path", frConfig.getStringValueOrDefault("instance_location", "")});
    frTable.addRow(new String[]{"License Key", license.getLicenseKey()});

    return frTable;
  }

  /**
   * Build the JVM table section
   */
  private static TableSectionBuilder buildJavaTable() {
    // create a table struct to hold the table
    final TableSectionBuilder javaTable = new TableSectionBuilder(new TableSection("java_table", ""));

    // this table has no header
    javaTable.setShowHeader(false);
    // set up the header info
    javaTable.setHeaders(new String[]{"JVM Details", ""}, new double[]{20, 80});

    javaTable.addRow(new String[]{"Java", System.getProperty("java.vm.name")});
    javaTable.addRow(new String[]{"Java Home", System.getProperty("java.home")});
    javaTable.addRow(new String[]{"Java Vendor", System.getProperty("java.vm.vendor")});
    javaTable.addRow(new String[]{"Java Version",
            System.getProperty("java.vm.version") + " (" + System.getProperty("java.version") + ')'});
    javaTable.addRow(new String[]{"Java Runtime",
            System.getProperty("java.runtime.name") + " (" + System.getProperty("java.runtime.version") + ')'});
    // Path lists are split into one entry per line.
    javaTable.addRow(new String[]{"Java Library Path", formatPath(System.getProperty("java.library.path")) });
    javaTable.addRow(new String[]{"Java Class Path", formatPath(System.getProperty("java.class.path")) });
    javaTable.addRow(new String[]{"Java Class Version", System.getProperty("java.class.version")});

    return javaTable;
  }

  /**
   * Build the Application Server Information
   */
  private TableSectionBuilder buildApplicationServerTable() {
    // create a table struct to hold the table
    final TableSectionBuilder serverInfoSection = new TableSectionBuilder(
            new TableSection("server_info_section", ""));

    // this table has no header
    serverInfoSection.setShowHeader(false);

    long startedAt = frConfig.getLongValueOrDefault("server.start.time", -1L);
    // get the application server information
    final IServer server = serverInfo.getServer();

    // set up the header info
    serverInfoSection.setHeaders(new String[]{"Application Server Details", ""}, new double[]{20, 80});
    // The start time and up-time rows appear only when the configuration holds a start time of
    // zero or more.
    if (startedAt > -1L) {
      serverInfoSection.addRow(
              new String[]{"Start Time", Formatter.getFullDateTimeFormat().format(new Date(startedAt))});
      serverInfoSection.addRow(
              new String[]{"Up Time", Formatter.formatLongAsUpTimeString(System.currentTimeMillis() - startedAt)});
    }
    serverInfoSection.addRow(new String[]{"Type", String.valueOf(server.getServer())});
    serverInfoSection.addRow(new String[]{"Version", server.getVersion()});
    serverInfoSection.addRow(new String[]{"Home", String.valueOf(server.getHome())});
    final Map<String, String> props = server.getServerProperties();
    // Rows follow the iteration order of the returned map.
    for (String key : props.keySet()) {
      String val = props.get(key);
      // The match is case-sensitive, so only keys containing lowercase "path" get split into one
      // entry per line.
      if (key.contains("path")) {
        val = formatPath(val);
      }
      serverInfoSection.addRow(new String[]{convertKey(key), val});
    }

    return serverInfoSection;
  }

  /**
   * Build the System Section
   */
  private TableSectionBuilder buildSystemTable(Sigar sigar) {
    // create a table struct to hold the table
    TableSectionBuilder systemTable = new TableSectionBuilder(new TableSection("system_table", ""));

    // set up the header info
    systemTable.setHeaders(new String[]{"Operating System Details", ""}, new double[]{20, 80});

    long systemStartTime = getSystemStartTime(sigar);
    // Rows are left out when the start time or up time could not be found.
    if (systemStartTime > 0) {
      systemTable.addRow(new String[]{"System Start Time", Formatter.formatDataTime(new Date(systemStartTime))});
    }

    long upTime = getSystemUpTime(sigar);
    if (upTime > 0) {
      systemTable.addRow(new String[]{"System Up Time", Formatter.formatLongAsUpTimeString(upTime)});
    }
    systemTable.addRow(new String[]{"OS",
            System.getProperty("os.name") + " (" + System.getProperty("os.version") + " [" + System.getProperty("os.arch") + "])"});
    systemTable.addRow(new String[]{"Locale",
            System.getProperty("user.country") + " (" + System.getProperty("user.timezone") + ')'});

    return systemTable;
  }

  protected void bindServerInfo(IServerLookup serverInfo) {
    this.serverInfo = serverInfo;
  }

  protected void unbindServerInfo(IServerLookup lookup) {
    // Clear only when the service being removed is the one held, so a replacement bound before the
    // old one is unbound is kept. The other unbind methods follow the same rule.
    if (serverInfo == lookup) {
      serverInfo = null;
    }
  }

  protected void bindFrConfig(IConfiguration frConfig) {
    this.frConfig = frConfig;
  }

  protected void unbindFrConfig(IConfiguration configuration) {
    if (frConfig == configuration) {
      frConfig = null;
    }
  }

  protected void bindMachineInfo(IMachineInfo machineInfo) {
    this.machineInfo = machineInfo;
  }

  protected void unbindMachineInfo(IMachineInfo info) {
    if (machineInfo == info) {
      machineInfo = null;
    }
  }

  protected void bindLicense(ILicense license) {
    this.license = license;
  }

  protected void unbindLicense(ILicense license) {
    if (this.license == license) {
      this.license = null;
    }
  }

  protected void bindVersion(IVersion version) {
    this.version = version;
  }

  protected void unbindVersion(IVersion version) {
    if (this.version == version) {
      this.version = null;
    }
  }

}
