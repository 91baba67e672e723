/*
 * Helpers for the GUI tests: start the stubs web server once and make it this JVM's HTTP proxy,
 * run code on the Swing event thread and wait for it, poll for a condition, and search a component
 * tree.
 */
package draravik;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

/** Test helpers: the stand-in web server as HTTP proxy, the event thread, and finding components. */
final class Gui {
    /**
     * The server process, shared by every test in this JVM; it stays null until the first call.
     */
    private static Process stub;

    /** Starts stubs/WebStub.java once, as run.sh does, and makes it this JVM's HTTP proxy. */
    static synchronized void useWebStub() throws Exception {
        if (stub != null) return;
        // basedir is expected to point at the module folder, with stubs beside it.
        Path stubs = Path.of(System.getProperty("basedir"), "..", "stubs");
        // Runs WebStub.java with this JVM's own java launcher, passing port 0 and the folder of
        // files to serve.
        stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                stubs.resolve("WebStub.java").toString(), "0", stubs.resolve("web").toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        // Blocks until the server prints its first line. The port is the text after " on port ".
        String started = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", started.replaceAll(".* on port ", ""));
    }

    static void onEdt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds. The empty onEdt then lets events queued so
     * far finish.
     */
    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
        onEdt(() -> { });
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container in, Class<T> type, Predicate<T> which) {
        for (Component c : in.getComponents()) {
            if (type.isInstance(c) && which.test((T) c)) return (T) c;
            if (c instanceof Container) {
                T found = find((Container) c, type, which);
                if (found != null) return found;
            }
        }
        return null;
    }
}
