package com.valbevan.fusionreactor.plugin.ui.internal.pages;

import com.valbevan.fusionreactor.osgi.fwh.IInstrumentationProvider;
import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationException;
import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationResult;
import com.valbevan.fusionreactor.plugin.template.builder.page.IPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.PopUpPageBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;
import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;
import com.valbevan.fusionreactor.plugin.template.sections.editor.Breakpoint;
import com.valbevan.fusionreactor.plugin.template.sections.editor.EditorSection;
import com.valbevan.fusionreactor.plugin.template.sections.editor.Marker;
import com.valbevan.fusionreactor.plugin.template.sections.popup.PopUpPage;
import com.valbevan.fusionreactor.plugin.toolkit.decompiler.IDecompiler;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.plugins.jvmti.api.IJvmtiLookup;
import com.valbevan.fusionreactor.toolkit.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.osgi.service.log.LogService;

/**
 * FusionReactor UI Service page that shows the source or decompiled code of a loaded class.
 * The page URL id is "decompile".
 *
 * @see PageContributorImpl for the available methods
 */

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class DecompilerPage extends PageContributorImpl {

    /**
     * Read once when the class loads; any value other than a case-insensitive "true" turns
     * generation off, and the page then shows a notice comment instead of code. The default is on.
     */
    public static final boolean DECOMPILE_ENABLED =
            Boolean.parseBoolean(System.getProperty("fr.decompile.enabled", "true"));

    /**
     * Also read once when the class loads; the default is off. Requests flagged as coming through
     * the external web server get a notice instead of code unless this property is "true".
     */
    public static final boolean DECOMPILE_EXTERNAL_ENABLED =
            Boolean.parseBoolean(System.getProperty("fr.decompile.external.enabled", "false"));

    /**
     * Dependency injected object, we need the {@link IDecompiler} mandatory to function
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IDecompiler decompiler;

    /**
     * Dependency injected object, we use this to get access to all the classes in the JVM
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IInstrumentationProvider instrumentationProvider;

    /**
     * The Log service reference, useful for messages to the logs
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService log;

    /**
     * Optional and dynamic, so it can appear or vanish at runtime; it is volatile, and every use
     * is guarded by a null check. Without it no source file is read, no breakpoints are listed,
     * and filename keeps whatever the request gave.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IJvmtiLookup debugLookup;

    public static final String PAGE_URL = "decompile";

    /**
     * Builds the decompiler page for the requested class and optional method, then sets it as the page string.
     */
    @Override
    protected void doCommand() throws Exception {
        try {
            // Only the presence of the key chooses the full page layout; its value is ignored.
            boolean fullPage = parameters.containsKey("full");

            String classname = (String) parameters.get("classname");
            if (classname == null) {
                // The outer catch turns this into a JSON error response carrying this message.
                throw new IllegalArgumentException("classname is null");
            }
            String methodName = (String) parameters.get("method");
            String sourcePage = (String) parameters.get("sourcePage");
            String lineNoString = (String) parameters.get("lineNo");

            int lineNo = 0;

            if (lineNoString != null) {
                // A non-numeric value throws NumberFormatException, which also ends as an error
                // response; the default 0 means no line is highlighted.
                lineNo = Integer.parseInt(lineNoString);
            }

            // Null when no loaded class has exactly this name; source lookup is then skipped and a
            // not-found notice is shown.
            Class clazz = getClassFromName(classname);
            String content = null;

            String filename = (String) parameters.get("filename");
            // Only the class's own source file, as the debugger names it, is read from the request.
            if (filename != null && !filename.isEmpty() && debugLookup != null && clazz != null
                    && filename.equals(debugLookup.getSourceFileName(clazz))) {
                // A missing path or a directory leaves content null, so the fallbacks below still
                // run.
                File file = new File(filename);
                if (file.exists() && file.isFile()) {
                    try {
                        content = FileUtils.readFile(file);
                    } catch (IOException ioe) {
                        // A read failure is only logged as a warning; content stays null and the
                        // next attempts proceed.
                        log.log(LogService.LOG_WARNING, "Could not load " + file.getAbsolutePath(), ioe);
                    }
                }
            }

            if (debugLookup != null && clazz != null) {
                if (content == null) {
                    // Replaces any request-supplied filename with the one the lookup reports. That
                    // name is then shown in the pop-up header and used for breakpoints and gutter
                    // clicks.
                    filename = debugLookup.getSourceFileName(clazz);
                    if (filename != null) {
                        File file = new File(filename);
                        if (file.exists() && file.isFile()) {
                            try {
                                content = FileUtils.readFile(file);
                            } catch (IOException ioe) {
                                log.log(LogService.LOG_WARNING, "Could not load " + file.getAbsolutePath(), ioe);
                            }
                        }
                    }
                }

                if (content == null && filename != null) {
                    content = debugLookup.loadFile(classname, filename);
                }
            }

            // Both parts are HTML-escaped; for example, classname a.B with method run gives the
            // title a.B.run.
            String title = Formatter.htmlEscape(classname) + ((methodName != null) ? "." + Formatter.htmlEscape(methodName) : "");

            IPageBuilder pageBuilder;

            if (fullPage) {
                pageBuilder = new PageBuilder(PAGE_URL, title);
            } else {
                String pageTitle = "";
                // The pop-up header is built as HTML, and every request value is escaped before it
                // is inserted; the filename line appears only when a name is known.
                pageTitle += "<span style='font-size:14px; line-height: 20px;'>Class : <b>" + Formatter.htmlEscape(classname) + "</b><br>";
                pageTitle += ((methodName != null) ? ("Method : <b>" + Formatter.htmlEscape(methodName) + "</b><br>") : "");
                pageTitle += ((filename != null) ? ("Filename : <b>" + Formatter.htmlEscape(filename) + "</b>") : "") + "</span><br>";
                if (content == null) {
                    // A null content here means no source was found, so the header links to the
                    // sources page where a source can be added.
                    pageTitle += Link.reactorCommandHref("debugSources", "", "Decompiled .class file, click to add source...", "frNavigate");
                }
                pageBuilder = new PopUpPageBuilder(PAGE_URL, pageTitle);
                // The cast relies on PopUpPageBuilder producing a PopUpPage.
                PopUpPage page = (PopUpPage) pageBuilder.getPage();
                page.setFooter("<a class='frNavigate' href='" + Link.reactorCommand("decompile-eula") + "'>By using Decompiler you are agreeing to the terms and conditions of the FusionReactor EULA for Decompilation.</a>");
                page.setFooterClassname("modal-footer-decompile");
                page.setHeaderClassname("modal-header-decompile");
            }

            // Defaults for settings
            Map<Integer, Integer> gutterValues = null;
            int mappedLineNumber = 0;
            Map<Integer, Integer> srcToLineDecompiledLine = null;

            // Checks run in this order, and the first match replaces content with a notice: policy
            // off, external request not allowed, class missing, service unavailable, class
            // unsupported. A notice overrides any source file that was already read; real source
            // is kept or text is generated only after every check passes.
            if (!DECOMPILE_ENABLED) {
                content = "/**\n" +
                          "* Decompilation has been disabled by your administrator.\n" +
                          "**/\n";
            } else if(requestHeaders.get("__fusionreactor_external") == Boolean.TRUE && !DECOMPILE_EXTERNAL_ENABLED) {
                // The header is compared by identity with Boolean.TRUE, so only that Boolean
                // object marks a request as external, not a string such as "true".
                content = "/**\n" +
                        "* Decompilation has not been enabled over the external web server.\n" +
                        "* Please contact your administrator.\n" +
                        "**/\n";
            } else if (clazz == null) {
                content = "/**\n" +
                          "* Class " + classname + " not found.\n" +
                          "* This class may have been unloaded from the JVM.\n" +
                          "**/\n";
            } else if (!decompiler.isAvailable()) {
                content = "/**\n" +
                          "* Decompilation requires Java 7 or higher\n" +
                          "**/\n";
            } else if (!decompiler.canDecompile(clazz)) {
                content = "/**\n" +
                          "* Decompilation is not supported on " + classname + "\n" +
                          "**/\n";
            } else if (content == null) {
                if (methodName != null) {
                    try {
                        // Produces text for only the named method, plus maps in both directions
                        // between original source lines and lines of the generated text.
                        DecompilationResult result = decompiler.decompileMethodToLines(clazz, methodName);
                        content = result.getText();
                        srcToLineDecompiledLine = result.getSourceToDecompiledLineNumbers();

                        if (lineNo > 0) {
                            Integer lineValue = srcToLineDecompiledLine.get(lineNo);
                            if (lineValue != null) {
                                mappedLineNumber = lineValue;
                            }
                        }

                        gutterValues = result.getDecompiledToSourceLineNumbers();
                    } catch (DecompilationException e) {
                        // The exception message becomes the editor text, and both maps stay null,
                        // so no gutter labels or breakpoint mapping apply.
                        content = e.getMessage();
                    }
                } else {
                    try {
                        DecompilationResult result = decompiler.decompile(clazz);
                        content = result.getText();
                        srcToLineDecompiledLine = result.getSourceToDecompiledLineNumbers();
                        if (lineNo > 0) {
                            Integer lineValue = srcToLineDecompiledLine.get(lineNo);
                            if (lineValue != null) {
                                mappedLineNumber = lineValue;
                            }
                        }

                        gutterValues = result.getDecompiledToSourceLineNumbers();
                    } catch (Exception e) {
                        // An IllegalArgumentException is logged and replaced by a fixed notice
                        // naming the class; any other exception shows its own message as the text.
                        if (e instanceof IllegalArgumentException) {
                            log.log(LogService.LOG_ERROR, "Decompile error", e);
                            content = "/**\n" +
                                      "* Decompiler failed to decompile " + classname + "\n" +
                                      "**/\n";
                        } else {
                            content = e.getMessage();
                        }
                    }

                }
            } else {
                // The text is real source, so the requested line is already an editor line and
                // needs no mapping.
                mappedLineNumber = lineNo;
            }

            Map<Integer, Boolean> lineNumbers = new HashMap<>();
            if (debugLookup != null && clazz != null && filename != null) {
                // Keys are source line numbers that have breakpoint locations in this file; each
                // value is used below as that breakpoint's enabled flag.
                lineNumbers = debugLookup.getLocationsForFile(filename);
            }

            EditorSection editorSection = new EditorSection("decompiled_src", title, content, "java");
            editorSection.setShowHeader(false);
            editorSection.setReadOnly(true);
            if (sourcePage != null && sourcePage.equals("classViewer")) {
                // Null clears both line bounds when the request comes from classViewer.
                editorSection.setMaxLines(null);
                editorSection.setMinLines(null);
            } else {
                editorSection.setMinLines(35);
                // A pop-up is fixed at 35 lines; the full page can grow to 5000.
                editorSection.setMaxLines(fullPage ? 5000 : 35);
            }


            editorSection.setHighlightActiveLine(false);
            editorSection.setHighlightGutterLine(false);

            if (gutterValues != null) {
                // Set only for generated text, so each editor line is labeled with its original
                // source line number.
                editorSection.setGutterValues(gutterValues);
            }

            if (mappedLineNumber > 0) {
                // Marker rows are zero-based, hence the minus one, while the scroll target stays
                // one-based; columns 0 to 999 span the whole line. For example, mappedLineNumber 7
                // marks row 6.
                editorSection.addMarker(new Marker(mappedLineNumber - 1, 0, mappedLineNumber - 1, 999, "decompiler-line-marker", true, false));
                editorSection.setScrollToLine(mappedLineNumber);
            }

            if (filename != null) {
                // Gutter clicks send the filename to the debugToggleBreakpoint page, so
                // breakpoints can be toggled only when a filename is known.
                editorSection.setGutterClickFunction("toggle_breakpoint");
                Map<String, Object> clickData = new HashMap<>();
                clickData.put("filename", filename);
                clickData.put("url", "?p=debugToggleBreakpoint");
                editorSection.setGutterClickData(clickData);
            }

            for (Map.Entry<Integer, Boolean> bpLineNumberEntry : lineNumbers.entrySet()) {
                int bpLineNumber = bpLineNumberEntry.getKey();

                // With generated text, each source breakpoint line is mapped to its generated line
                // and skipped if it has none; with real source the line is used as it is.
                if (srcToLineDecompiledLine != null) {
                    Integer mapped = srcToLineDecompiledLine.get(bpLineNumber);
                    if (null == mapped) {
                        continue;
                    }
                    bpLineNumber = mapped;
                }
                boolean enabled = bpLineNumberEntry.getValue();

                // A breakpoint on the requested line is drawn as current, in green, when enabled
                // and is not drawn when disabled. Every other breakpoint is red when enabled and
                // gray when disabled.
                if (bpLineNumber == lineNo) {
                    if (enabled) {
                        editorSection.addBreakpoint(new Breakpoint(bpLineNumber - 1, "bp-current"));

                        editorSection.addMarker(new Marker(
                                bpLineNumber - 1, 0, bpLineNumber - 1, 999, "bp-mark-green", true, true
                        ));
                    }
                    continue;
                }

                editorSection.addBreakpoint(new Breakpoint(bpLineNumber - 1, enabled ? "bp-active" : "bp-disabled"));

                editorSection.addMarker(new Marker(
                        bpLineNumber - 1, 0, bpLineNumber - 1, 999, enabled ? "bp-mark-red" : "bp-mark-gray", true, true
                ));
            }


            // Adds the up and down stack-trace buttons. The cast needs the pop-up builder, so
            // combined with the full flag it throws ClassCastException, which the outer catch
            // turns into an error response.
            if (parameters.containsKey("advanceModal")) {
                PopUpPage page = (PopUpPage) pageBuilder.getPage();
                page.setBottomControls(getControlsForAdvanceModal());
            }

            // The editor is added before the optional stack trace section, which fixes their order
            // on the page.
            pageBuilder.addSection(editorSection);

            if (parameters.containsKey("advanceModal")) {
                //Add stack trace section
                CustomSection stackTraceSection = new CustomSection("__code_trace", "Stack Trace", "trace");
                stackTraceSection.setShowHeader(false);
                stackTraceSection.setIsModalWithStackTrace(true);
                stackTraceSection.addValue("content", "");
                stackTraceSection.addValue("class", " left");
                pageBuilder.addSection(stackTraceSection);
            }

            setPageString(pageBuilder.toJSONString());

        } catch (Exception e) {
            log.log(LogService.LOG_ERROR, "Decompile error", e);
            // Every failure, including a missing classname or a bad line number, ends as a JSON
            // error response rather than propagating.
            setPageString(ResponsePage.errorResponse(e.getMessage()).toJSONString());
        }
    }

    private List<IControl> getControlsForAdvanceModal() {
        IControl next = new ButtonControl("next", "", "");
        next.setIcon(IControl.Icon.arrowDown);
        IControl prev = new ButtonControl("previous", "", "");
        prev.setIcon(IControl.Icon.arrowUp);
        List<IControl> controls = new ArrayList<>();

        prev.setDisabled(true);
        next.setDisabled(true);
        next.setClassNames(" decomPileNextFromStackTrace");
        next.setEventFunction("decompile", new String[]{"", "imModalButton"});

        prev.setClassNames(" decomPilePreviousFromStackTrace");
        prev.setEventFunction("decompile", new String[]{"", "imModalButton"});

        controls.add(prev);
        controls.add(next);

        return controls;
    }

    @Override
    protected String getPageUrlId() {
        return PAGE_URL;
    }

    /**
     * Scans every loaded class and compares getName, so the cost grows with the class count. When
     * several loaders define the same name the first match wins, and null is returned when none
     * matches.
     */
    private Class<?> getClassFromName(String name) throws IllegalArgumentException {
        if (name == null) {
            throw new IllegalArgumentException("Canonical name cannot be null");
        }
        Class<?>[] allClasses = instrumentationProvider.getInstrumentation().getAllLoadedClasses();
        for (Class<?> clazz : allClasses) {
            if (name.equals(clazz.getName())) {
                return clazz;
            }
        }

        return null;
    }

    /**
     * This is the user level required to view this page.
     *
     * @return the minimum user level required.
     */
    @Override
    protected String getRequiredUserLevel() {
        return "manager";
    }

    protected void bindDecompiler(IDecompiler decompiler) {
        this.decompiler = decompiler;
    }

    /**
     * The component runtime calls each bind and unbind pair. Each unbind clears its field only if
     * the field still holds the instance being removed, so a replacement bound earlier is kept.
     */
    protected void unbindDecompiler(IDecompiler decompiler) {
        if (this.decompiler == decompiler) {
            this.decompiler = null;
        }
    }

    protected void bindInstrumentationProvider(IInstrumentationProvider instrumentationProvider) {
        this.instrumentationProvider = instrumentationProvider;
    }

    protected void unbindInstrumentationProvider(IInstrumentationProvider instrumentationProvider) {
        if (this.instrumentationProvider == instrumentationProvider) {
            this.instrumentationProvider = null;
        }
    }

    protected void bindLog(LogService log) {
        this.log = log;
    }

    protected void unbindLog(LogService log) {
        if (this.log == log) {
            this.log = null;
        }
    }

    protected void bindDebugLookup(IJvmtiLookup debugLookup) {
        this.debugLookup = debugLookup;
    }

    protected void unbindDebugLookup(IJvmtiLookup debugLookup) {
        if (this.debugLookup == debugLookup) {
            this.debugLookup = null;
        }
    }
}
