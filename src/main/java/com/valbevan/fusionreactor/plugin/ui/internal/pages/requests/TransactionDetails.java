/*
 * Builds the JSON details page for one transaction, selected by the numeric id request parameter.
 * The transaction is looked up in the live transaction store, or else in a stored metric series,
 * searching master transactions and their descendants. Before the page is built, an optional op
 * parameter starts or stops profiling. The page then gets top buttons chosen by which optional
 * profiler and debugger services are bound, a one-row summary table and the tabs supplied by the
 * transaction's renderer. When no transaction is found, an error page is chosen by the flavor
 * parsed from the Referer header.
 */
package com.valbevan.fusionreactor.plugin.ui.internal.pages.requests;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.IProfiler;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TabSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl.Icon;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugin.ui.helpers.HelpTool;
import com.valbevan.fusionreactor.plugin.ui.helpers.MetroHelper;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiFeatures;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiThreadStatus;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.osgi.service.component.ComponentContext;

/**
 * Activated as soon as its mandatory references are satisfied; component configuration is ignored.
 */
@Component(
   immediate = true,
   policy = ConfigurationPolicy.IGNORE
)
@SuppressWarnings("unused")
public class TransactionDetails extends PageContributorImpl {

   /**
    * Supplies the live transactions and the renderers that turn a transaction into tabs and a
    * table row; as a mandatory reference it must be bound before the component activates.
    */
   @Reference(
      cardinality = ReferenceCardinality.MANDATORY_UNARY
   )
   private ITransit transit;

   @Reference(
      cardinality = ReferenceCardinality.MANDATORY_UNARY
   )
   private IMetroService metroService;

   /**
    * Cached from metroService in activate and used only for the series fallback in doCommand.
    */
   private IMetro metro;

   @Reference(
      cardinality = ReferenceCardinality.MANDATORY_UNARY
   )
   private IConfiguration configuration;

   /**
    * Optional dynamic references can be bound or unbound while a request runs, hence volatile;
    * doCommand copies each one into a local before checking it.
    */
   @Reference(
      cardinality = ReferenceCardinality.OPTIONAL_UNARY,
      policy = ReferencePolicy.DYNAMIC
   )
   private volatile IJvmtiFeatures jvmtiStatus;

   @Reference(
      cardinality = ReferenceCardinality.OPTIONAL_UNARY,
      policy = ReferencePolicy.DYNAMIC
   )
   private volatile IProfiler profiler;

   @Reference(
      cardinality = ReferenceCardinality.OPTIONAL_UNARY,
      policy = ReferencePolicy.DYNAMIC
   )
   private volatile IJvmtiThreadStatus debugThreadStatus;

   /**
    * Same service type as jvmtiStatus but a separate reference; it alone decides whether the
    * debugger is shown as unavailable, not installed or usable.
    */
   @Reference(
      cardinality = ReferenceCardinality.OPTIONAL_UNARY,
      policy = ReferencePolicy.DYNAMIC
   )
   private volatile IJvmtiFeatures debugFeatures;
   /**
    * Command query for the request history page filtered to web requests.
    */
   public static final String RETURN_PAGE_URL = "history&static&flavor=WebRequest&__toc=requests";

   @Override
   protected void activate( ComponentContext context ) {
      // The base class is activated first, then the metro instance is taken once from its service.
      super.activate( context );
      metro = metroService.service();
   }

   @Override
   protected String getPageUrlId() {
      // Also used as the command name in every profiling link built in doCommand, so a click comes
      // back to this page.
      return "reqDetails";
   }

   @Override
   public void doCommand() throws Exception {
      // Long.valueOf throws NumberFormatException when id is missing or not numeric, and that
      // exception leaves doCommand.
      String id = (String) parameters.get( "id" );
      long transactionId = Long.valueOf( id ).longValue();
      String seriesId = (String) parameters.get( "metroSeries" );
      String selectedTab = (String) parameters.get( "selected" );
      // The live store is tried first; the series is searched only when the id is not live and a
      // series id was given.
      BaseTransaction transaction = transit.getTransaction( transactionId );
      if( transaction == null && seriesId != null ) {
         Series<?> metroSeries = metro.getSeries( seriesId );
         if( metroSeries == null ) {
            doError();
            return;
         }

         // MetroHelper is tried first, and this class's own search of masters and their
         // descendants only if it returns null.
         transaction = MetroHelper.getTransactionFromSeries( transactionId, metroSeries );
         if( transaction == null ) {
            transaction = getTransactionFromSeries( transactionId, metroSeries );
         }
      }

      // Reached both when no series id was given and when neither store held the id.
      if( transaction == null ) {
         doError();
         return;
      }
      // The optional services are read once, so an unbind between a null check and a call cannot
      // make the call hit null.
      IProfiler profiler = this.profiler;
      IJvmtiFeatures jvmtiStatus = this.jvmtiStatus;
      IJvmtiThreadStatus debugThreadStatus = this.debugThreadStatus;
      IJvmtiFeatures debugFeatures = this.debugFeatures;
      // Only the exact values "stop" and "start" act, and only while a profiler is bound; this
      // runs before the buttons are chosen, so the page shows the new profiling state.
      String op = (String) this.parameters.get( "op" );
      if( op != null && op.equals( "stop" ) ) {
         if( profiler != null ) {
            profiler.stopProfileTransaction( transaction );
         }
      } else if( op != null && op.equals( "start" ) ) {
         if( profiler != null ) {
            profiler.startProfileTransaction( transaction );
         }
      }

      // The same settings map goes to both asPages and asList; flags are stored as the strings
      // "true" or "false", and keys starting with an underscore carry objects.
      Map rendererSettings = new HashMap();
      // Passes the configuration value under the same key through to the renderer.
      rendererSettings.put( "jdbc.txn.obfuscate", configuration.getStringValue( "jdbc.txn.obfuscate" ) );
      rendererSettings.put( "debuggerAvailable", String.valueOf( jvmtiStatus != null ) );
      rendererSettings.put( "debuggerExceptionEnabled", String
         .valueOf( jvmtiStatus != null && jvmtiStatus.hasExceptionSupport() ) );
      rendererSettings.put( "showDecompileLinks",
         String.valueOf( isUserSufficient( UserLevel.manager ) ) );
      rendererSettings.put( "_user", currentUser );
      rendererSettings.put( "_profiler", profiler );
      rendererSettings.put( "_debugThreadStatus", debugThreadStatus );
      rendererSettings.put( "_debugFeatures", debugFeatures );
      rendererSettings.put( "txnid", transaction.getFullTransactionId() );
      ITransactionRenderer renderer;

      // JDBC transactions always use the named row-count renderer; every other flavor gets
      // whatever renderer transit picks for the transaction.
      if( transaction.getFlavor().equals( "JDBCRequest" ) ) {
         renderer = transit.getRenderer( "JDBCRequestRowCountRenderer" );
      } else {
         renderer = transit.getRenderer( transaction );
      }

      List<ITransactionRenderer.ITransactionPage> pages = renderer.asPages( transaction, rendererSettings );

      PageBuilder pageBuilder = new PageBuilder( "details", "Details" );
      // Profiling buttons appear only for a running transaction with a profiler bound: Stop
      // Profiling when it is already profiled, otherwise Profile.
      if( profiler != null && !transaction.isFinished() ) {
         if( profiler.isProfilingTransaction( transaction ) ) {
            ButtonControl stopBtn = pageBuilder.addTopButton( "stop_btn", "Stop Profiling",
               Link.reactorCommand( "reqDetails", "&op=stop&id=" + transaction.getTransactionId() + (
                  selectedTab != null ? "&selected=" + selectedTab : "" ) ), Icon.stop );
            // The event function repeats the link so the click runs as a background command, and
            // it keeps the selected tab in the query.
            stopBtn.setEventFunction( "backgroundCmd", new String[]{ Link.reactorCommand( "reqDetails",
               "&op=stop&id=" + transaction.getTransactionId() + (
                  selectedTab != null ? "&selected=" + selectedTab : "" ) ) } );
         } else {
            ButtonControl startProfile = pageBuilder.addTopButton( "profile", "Profile",
               Link.reactorCommand( "reqDetails", "&op=start&id=" + transaction.getTransactionId() ), Icon.clock );
            startProfile.setEventFunction( "backgroundCmd", new String[]{ Link.reactorCommand( "reqDetails",
               "&op=start&id=" + transaction.getTransactionId() + (
                  selectedTab != null ? "&selected=" + selectedTab : "" ) ) } );
         }
      }
      // With no debug features bound, or features that are not an agent installer, a label-less
      // Pause Thread button links to an explanatory page instead of pausing.
      ButtonControl suspendThreadButton;
      if( debugFeatures == null ) {
         suspendThreadButton = pageBuilder.addTopButton( "debug" + transaction.getThreadId(), "Pause Thread",
            Link.reactorCommand( "debugUnavailable" ), Icon.pause );
         suspendThreadButton.setShowLabel( false );
      } else if( !debugFeatures.isAgentInstaller() ) {
         suspendThreadButton = pageBuilder.addTopButton( "debug" + transaction.getThreadId(), "Pause Thread",
            Link.reactorCommand( "debugNotInstalled" ), Icon.pause );
         suspendThreadButton.setShowLabel( false );
      } else {
         // In this branch a button is added only when thread status is bound, lacks suspend
         // support and the transaction is still running; a finished transaction or a missing
         // status gets no button.
         if( debugThreadStatus == null || !debugThreadStatus.hasSuspendSupport() || transaction
            .isFinished() ) {
            // the debugger is installed but too old to suspend a running thread
            if( debugThreadStatus != null && !debugThreadStatus
               .hasSuspendSupport() && !transaction.isFinished() ) {
               suspendThreadButton = pageBuilder.addTopButton( "debug" + id, "Pause Thread",
                  Link.reactorCommand( "debugOutOfDate" ), Icon.pause );
               suspendThreadButton.setShowLabel( false );
            }
         } else {
            // Running transaction with suspend support: a paused thread gets a Debug button that
            // opens the debugger on it, while a running thread gets Pause Thread for manager users
            // only.
            long tid = transaction.getThreadId();
            if( debugThreadStatus.isPaused( tid ) ) {
               ButtonControl debugThreadButton = new ButtonControl( "debug" + tid, "Debug",
                  Link.reactorCommand( "debugDebugger", "&details&thread=" + tid ), Icon.bug );
               debugThreadButton.setClassNames( " btn-warning" );
               pageBuilder.addTopControl( debugThreadButton );
            } else if( isUserSufficient( UserLevel.manager ) ) {
               suspendThreadButton = pageBuilder.addTopButton( "debug" + tid, "Pause Thread",
                  Link.reactorCommand( "debugSuspend", "&tid=" + tid ), Icon.pause );
               // Suspends in the background and then refreshes the page, which then shows the
               // Debug button if the thread paused.
               suspendThreadButton.setEventFunction( "backgroundCmdAndRefresh", new String[]{
                  Link.reactorCommand( "debugSuspend", "&tid=" + tid )} );
               // The button is still shown but disabled when the status reports the thread cannot
               // be suspended.
               suspendThreadButton.setDisabled( !debugThreadStatus.canSuspendThread( tid ) );
            }
         }
      }

      // A stack trace only exists for a thread still running this transaction.
      if( !transaction.isFinished() ) {
         pageBuilder.addTopButton( "view_btn", "Stack Trace",
            Link.reactorCommand( "traceThread", "&id=" + transaction.getThreadId() ), Icon.alignLeft );
      }
      // Automatic refresh is off; the page changes only through the background commands and
      // refreshes above.
      pageBuilder.addRefreshControl( PageBuilder.RefreshValue.None );
      TableSectionBuilder tableSectionBuilder = pageBuilder.addTableSection( "details_table" );

      // The column set depends on whether the transaction is still running and must match the row
      // that asList builds with the same settings.
      ITransactionRenderer.IColumns rowColumns = renderer.getRowColumns( !transaction.isFinished() );

      tableSectionBuilder.setHeaders( rowColumns.getHeaders(), rowColumns.getWidths() );
      Row row = (Row) renderer.asList( transaction, rendererSettings ).getRow();
      // Replaces the row's actions with an empty list, so the single summary row shows no action
      // controls.
      row.setActions( new ArrayList() );
      tableSectionBuilder.addRow( row );

      TabSectionBuilder tsb = pageBuilder.addTabSection( "details_tabs", "Transaction Details" );
      // Icon-only button whose click calls the txnExpand event function with no arguments.
      IControl expandButton = tsb.addTopButton( "expand_up", "", "txnExpand" );
      expandButton.setIcon( Icon.angleUp );
      expandButton.setEventFunction( "txnExpand", new String[0] );

      // Each tab's CSS and JavaScript sources are added to the outer page so that they load with
      // it.
      for( ITransactionRenderer.ITransactionPage page : pages ) {
         TabPage tabPage = (TabPage) page.getPage();
         pageBuilder.getPage().addCssSources( tabPage.getCssSources() );
         pageBuilder.getPage().addJsSources( tabPage.getJsSources() );
         tsb.addTabPage( tabPage );
      }

      // With no selected parameter the tab with id "main" opens.
      tsb.setSelected( selectedTab == null ? "main" : selectedTab );

      setPageString( pageBuilder.toJSONString() );
   }

   /**
    * Takes the master of every metric value that is a BaseTransaction, skipping other values, then
    * checks each master's id and then its descendants; the first match in series order wins, and
    * null means no match. Several metrics with the same master add it more than once, which only
    * repeats a search.
    */
   private BaseTransaction getTransactionFromSeries( long transactionId, Series<?> metroSeries ) {
      List<? extends Metric<?>> metrics = metroSeries.getDiscreteValues();

      List<BaseTransaction> masters = new ArrayList<BaseTransaction>();
      for( Metric metric : metrics ) {
         if( metric.getValue() instanceof BaseTransaction ) {
            masters.add( ((BaseTransaction) metric.getValue())._getMasterTransaction() );
         }
      }

      BaseTransaction result;
      for( BaseTransaction transaction : masters ) {
         if( transaction.getTransactionId() == transactionId ) {
            return transaction;
         } else if( transaction.hasChildren() ) {
            result = this.findChild( transaction, transactionId );
            if( result != null ) {
               return result;
            }
         }
      }

      return null;
   }

   // depth-first search of the child transactions for the given id
   private BaseTransaction findChild( BaseTransaction parent, long childId ) {
      // Pre-order depth-first: each child is compared before its own children are searched, so
      // with children A (having child C) and B, the order is A, C, B.
      List<BaseTransaction> children = parent.getDirectChildren();
      int count = children.size();

      for( int i = 0; i < count; ++i ) {
         BaseTransaction child = children.get( i );
         if( child.getTransactionId() == childId ) {
            return child;
         }

         if( child.hasChildren() ) {
            BaseTransaction result = this.findChild( child, childId );
            if( result != null ) {
               return result;
            }
         }
      }

      return null;
   }

   /**
    * Each error builder replaces the page string with a single text section titled under this
    * page's id; this one links the help topic on lost web request history.
    */
   private void webReqError() {
      PageBuilder builder = new PageBuilder( this.getPageUrlId(), "Request not found!" );
      URL url = HelpTool.getHelp().getURL( "lost.transaction.history" );
      builder.addTextSection(
         "Sorry, this Web Request is no longer available. Please click <a href='" + url.toString()
            + "'>here</a> to find out how you can increase the number of available requests.", null );
      super.setPageString( builder.toJSONString() );
   }

   /**
    * Same as the web request page, but linking the help topic on lost JDBC history.
    */
   private void jdbcReqError() {
      PageBuilder builder = new PageBuilder( this.getPageUrlId(), "Request not found!" );
      URL url = HelpTool.getHelp().getURL( "lost.jdbc.history" );
      builder.addTextSection(
         "Sorry, this JDBC Transaction is no longer available. Please click <a href='" + url.toString()
            + "'>here</a> to find out how you can increase the number of available requests.", null );
      super.setPageString( builder.toJSONString() );
   }

   private void defaultError() {
      PageBuilder builder = new PageBuilder( this.getPageUrlId(), "Transaction/Request not found!" );
      builder.addTextSection(
         "Sorry, this Transaction/Request was not available. FusionReactor keeps the last 100 transactions in memory with a detailed view in order to restrict memory usage. It is possible to increase the stored transaction limit however it is important to be cautious when changing this value as it could cause a large increase in memory usage by FusionReactor.",
         null );
      super.setPageString( builder.toJSONString() );
   }

   /**
    * The flavor is read from the Referer header, because the request itself does not carry it; any
    * unknown flavor falls to the generic page.
    */
   private void doError() {
      switch( this.getTxnFlvrID( this.getTxnFlavor() ) ) {
         case 0:
            this.defaultError();
            break;
         case 1:
            this.webReqError();
            break;
         case 2:
            this.jdbcReqError();
      }

   }

   /**
    * Maps "WebRequest" to 1, "JDBCRequest" to 2, and "default", null or any other text to 0.
    */
   private int getTxnFlvrID( String flvr ) {
      if( flvr != null ) {
         if( flvr.equals( "default" ) ) {
            return 0;
         }

         if( flvr.equals( "WebRequest" ) ) {
            return 1;
         }

         if( flvr.equals( "JDBCRequest" ) ) {
            return 2;
         }
      }

      return 0;
   }

   // reads the flavor parameter from the query of the referring page
   private String getTxnFlavor() {
      // For a referer ending "/x?p=history&static&flavor=JDBCRequest", the text from the last
      // "?p=" is split on "&", the segment "flavor=JDBCRequest" matches, and "JDBCRequest" is
      // returned.
      String referer = (String) this.requestHeaders.get( "referer" );
      if( referer == null ) {
         return "default";
      }
      // A referer with no "?p=" query, or with no segment containing "flavor", gives "default".
      int index = referer.lastIndexOf( "?p=" );
      if( index < 0 ) {
         return "default";
      }
      String sub = referer.substring( index );
      String[] split = sub.split( "&" );
      String flavor = null;
      int count = split.length;

      for( int i = 0; i < count; ++i ) {
         String s = split[ i ];
         // Any segment containing "flavor" matches, and a later match overwrites an earlier one.
         // The limit keeps an empty value, so "flavor=" gives "" and the generic error.
         if( s.contains( "flavor" ) ) {
            String[] splitAgain = s.split( "=", -1 );
            flavor = splitAgain[ 1 ];
         }
      }

      return flavor != null ? flavor : "default";
   }

   /**
    * Each unbind clears its field only when the service being removed is the one held, so an
    * unbind arriving after a replacement has been bound does not erase the new service.
    */
   protected void bindTransit( ITransit transit ) {
      this.transit = transit;
   }

   protected void unbindTransit( ITransit transit ) {
      if( this.transit == transit ) {
         this.transit = null;
      }
   }

   protected void bindMetroService( IMetroService metroService ) {
      this.metroService = metroService;
   }

   protected void unbindMetroService( IMetroService service ) {
      if( this.metroService == service ) {
         this.metroService = null;
      }
   }

   protected void bindConfiguration( IConfiguration configuration ) {
      this.configuration = configuration;
   }

   protected void unbindConfiguration( IConfiguration configuration ) {
      if( this.configuration == configuration ) {
         this.configuration = null;
      }
   }

   protected void bindJvmtiStatus( IJvmtiFeatures jvmtiStatus ) {
      this.jvmtiStatus = jvmtiStatus;
   }

   protected void unbindJvmtiStatus( IJvmtiFeatures features ) {
      if( this.jvmtiStatus == features ) {
         this.jvmtiStatus = null;
      }
   }

   protected void bindProfiler( IProfiler profiler ) {
      this.profiler = profiler;
   }

   protected void unbindProfiler( IProfiler profiler ) {
      if( this.profiler == profiler ) {
         this.profiler = null;
      }
   }

   protected void bindDebugThreadStatus( IJvmtiThreadStatus debugThreadStatus ) {
      this.debugThreadStatus = debugThreadStatus;
   }

   protected void unbindDebugThreadStatus( IJvmtiThreadStatus status ) {
      if( this.debugThreadStatus == status ) {
         this.debugThreadStatus = null;
      }
   }

   protected void bindDebugFeatures( IJvmtiFeatures debugFeatures ) {
      this.debugFeatures = debugFeatures;
   }

   protected void unbindDebugFeatures( IJvmtiFeatures features ) {
      if( this.debugFeatures == features ) {
         this.debugFeatures = null;
      }
   }
}
