/*
 * Runs JUnit Jupiter tests inside a started Eclipse workbench. start creates the display and a
 * workbench with a bare advisor whose postStartup queues runTests on the UI thread. The workbench
 * is closed once the tests end, which lets createAndRunWorkbench return, and start then returns
 * the exit code left by the run. runTests turns the listed bundles into class selectors, launches
 * them with a Jupiter engine registered by hand, writes Surefire-style XML reports and a summary,
 * and derives the code from the counts.
 */
package tests.runner;

import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.junit.platform.reporting.legacy.xml.LegacyXmlReportGeneratingListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.namespace.HostNamespace;

/**
 * Eclipse application "tests.runner.app". System properties:
 * tests.bundles = comma-separated BSNs of test bundles or fragments (classes named *Test are run),
 * tests.reports = folder for Surefire-format XML (TEST-*.xml). Exit code 0 = all passed, 1 = failures.
 */
public class UiTestApplication implements IApplication {
    /**
     * Starts at 1, so a run whose tests never finish reports failure; runTests sets 0 or 1, and a
     * throwable sets 2.
     */
    private int exitCode = 1;

    @Override
    public Object start(IApplicationContext context) throws Exception {
        Display display = PlatformUI.createDisplay();
        try {
            PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
                @Override
                public String getInitialWindowPerspectiveId() { return null; }

                @Override
                public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer c) {
                    return new WorkbenchWindowAdvisor(c) {};
                }

                @Override
                public void postShutdown() {
                    try {
                        // The workspace is saved after the workbench has shut down; a failure here
                        // is only printed and does not change the exit code.
                        org.eclipse.core.resources.ResourcesPlugin.getWorkspace().save(true, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void postStartup() {
                    // like PDE's UI test harness: tests run on the UI thread once the workbench is up
                    display.asyncExec(() -> {
                        try {
                            exitCode = runTests();
                        } catch (Throwable t) {
                            t.printStackTrace();
                            exitCode = 2;
                        } finally {
                            // Closing in finally ends the workbench even when runTests throws, so
                            // start gets past createAndRunWorkbench.
                            PlatformUI.getWorkbench().close();
                        }
                    });
                }
            });
        } finally {
            display.dispose();
        }
        return Integer.valueOf(exitCode);
    }

    static int runTests() throws Exception {
        List<DiscoverySelector> selectors = new ArrayList<>();
        ClassLoader tccl = null;
        // With tests.bundles unset, the split yields one empty entry, which is skipped, leaving no
        // selectors.
        for (String bsn : System.getProperty("tests.bundles", "").split(",")) {
            if (bsn.isBlank()) continue;
            Bundle b = Platform.getBundle(bsn.trim());
            // A missing bundle aborts the whole run, and start then records exit code 2.
            if (b == null) throw new IllegalStateException("test bundle not installed: " + bsn);
            Bundle loader = b;
            // A fragment has no class loader of its own, so its classes are loaded through its
            // first wired host.
            if (b.getHeaders().get("Fragment-Host") != null) { // fragment: classes live in the host's class loader
                List<BundleWire> hosts = b.adapt(BundleWiring.class).getRequiredWires(HostNamespace.HOST_NAMESPACE);
                loader = hosts.get(0).getProvider().getBundle();
            }
            // START_TRANSIENT starts the bundle without saving it as one to start on the next
            // launch.
            if (loader.getState() != Bundle.ACTIVE) loader.start(Bundle.START_TRANSIENT);
            // Entries are searched recursively from the bundle root; findEntries may return null,
            // which the loop guard allows.
            Enumeration<URL> e = b.findEntries("/", "*Test.class", true);
            while (e != null && e.hasMoreElements()) {
                String path = e.nextElement().getPath();
                // Strips the leading slash and the .class suffix and turns slashes into dots:
                // /com/a/FooTest.class gives com.a.FooTest.
                String cn = path.substring(1, path.length() - ".class".length()).replace('/', '.');
                // Nested classes such as Outer$InnerTest are skipped.
                if (cn.contains("$")) continue;
                selectors.add(DiscoverySelectors.selectClass(loader.loadClass(cn)));
            }
            // Each bundle overwrites tccl, so the last listed bundle's loader becomes the context
            // class loader during execution.
            tccl = loader.adapt(BundleWiring.class).getClassLoader();
        }
        System.out.println("[tests.runner] " + selectors.size() + " test classes");

        // No ServiceLoader inside OSGi: register the engine by hand.
        Launcher launcher = LauncherFactory.create(LauncherConfig.builder()
                .enableTestEngineAutoRegistration(false)
                .enableLauncherSessionListenerAutoRegistration(false)
                .enableLauncherDiscoveryListenerAutoRegistration(false)
                .enablePostDiscoveryFilterAutoRegistration(false)
                .enableTestExecutionListenerAutoRegistration(false)
                .addTestEngines(new JupiterTestEngine())
                .build());
        LauncherDiscoveryRequest request = LauncherDiscoveryRequestBuilder.request().selectors(selectors).build();
        SummaryGeneratingListener summary = new SummaryGeneratingListener();
        Path reports = Paths.get(System.getProperty("tests.reports", "target/surefire-reports"));
        Files.createDirectories(reports);
        PrintWriter out = new PrintWriter(System.out, true);
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        // The context class loader is switched for the run and restored in finally.
        t.setContextClassLoader(tccl);
        try {
            launcher.execute(request, summary, new LegacyXmlReportGeneratingListener(reports, out));
        } finally {
            t.setContextClassLoader(old);
        }
        TestExecutionSummary s = summary.getSummary();
        // Failures are printed with at most 25 stack-trace lines each.
        s.printFailuresTo(out, 25);
        long failed = s.getTestsFailedCount();
        long skipped = s.getTestsSkippedCount() + s.getTestsAbortedCount();
        long errors = s.getContainersFailedCount(); // e.g. @BeforeAll or class-level failures
        // Tests run counts started plus skipped tests, and Skipped adds aborted ones: for example,
        // 10 started and 2 skipped give Tests run: 12.
        out.printf("%nResults:%n%nTests run: %d, Failures: %d, Errors: %d, Skipped: %d%n%n",
                s.getTestsStartedCount() + s.getTestsSkippedCount(), failed, errors, skipped);
        out.printf("%d passed, %d failed%n", s.getTestsSucceededCount(), failed + s.getContainersFailedCount());
        // Returns 0 only when no test and no container failed and at least one test started; an
        // empty selection gives 1.
        return (failed == 0 && s.getContainersFailedCount() == 0 && s.getTestsStartedCount() > 0) ? 0 : 1;
    }

    @Override
    public void stop() {}
}
