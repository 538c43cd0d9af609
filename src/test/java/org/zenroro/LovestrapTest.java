/*
 * Tests the launcher class Lovestrap from outside, reaching its private static methods, fields and
 * nested classes by reflection through the helpers at the bottom. A local HTTP server starts once
 * for the class and answers from the shared served map; each GET is logged in gets, so a test can
 * tell whether a download really happened. Before each test, user.home points at a fresh temporary
 * folder and both maps are emptied. The static progressDialog and chosenWorld fields are reset to
 * null, so no test sees another's files, downloads or selection. The tests that end in System.exit
 * run under exitStatus, which needs a JVM that still allows installing a security manager.
 */
package org.zenroro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class LovestrapTest {

    /** Files the test server serves, by path, and the paths it answered a GET for. */
    static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Both collections are written by the server's handler thread and read by the test thread,
     * hence the concurrent types.
     */
    static final List<String> gets = new CopyOnWriteArrayList<>();
    /**
     * Shared by every test and started once; only the served map changes between tests.
     */
    static HttpServer server;

    /**
     * JUnit gives each test a new empty folder here, and resetState makes it the user home, so all
     * launcher files land inside it.
     */
    @TempDir
    Path home;

    @BeforeAll
    static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Lookup uses the path alone, so any query string is ignored.
            byte[] body = served.get(ex.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends the status with no body.
                ex.sendResponseHeaders(404, -1);
            } else if (ex.getRequestMethod().equals("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                ex.sendResponseHeaders(200, -1);
            } else {
                gets.add(ex.getRequestURI().getPath());
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            // Every branch must close the exchange, or the client would wait for the rest of the
            // response.
            ex.close();
        });
        server.start();
        // The tests rely on the launcher's downloads reaching this server through this property;
        // for example, installClientJar checks gets for "/lit/client.jar".
        System.setProperty("lovestrap.mirror", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
        // Cleared so later test classes in the same JVM do not inherit this mirror.
        System.clearProperty("lovestrap.mirror");
    }

    @BeforeEach
    void resetState() throws Exception {
        System.setProperty("user.home", home.toString());
        served.clear();
        gets.clear();
        // Both fields are static, so set(null, ...) writes them; a leftover dialog or world choice
        // would otherwise leak into the next test.
        field("progressDialog").set(null, null);
        field("chosenWorld").set(null, null);
    }

    @Test
    void chooseWorld() throws Exception {
        // The selector gets this latch, and the test expects it to reach zero both after a choice
        // and after the window is closed.
        CountDownLatch latch = new CountDownLatch(1);
        // Swing components are built on the event thread through onEdt.
        JDialog selector = (JDialog) onEdt(() -> construct("WorldSelector", CountDownLatch.class, latch));
        SwingUtilities.invokeAndWait(() -> selector.setVisible(true));
        List<String> titles = new ArrayList<>();
        // Labels with null text are skipped, and find keeps component order, so the titles must
        // appear exactly in this order.
        for (JLabel l : find(selector, JLabel.class)) if (l.getText() != null) titles.add(l.getText());
        assertEquals(Arrays.asList("World 1", "World 2", "World 3"), titles);

        SwingUtilities.invokeAndWait(() -> selectButton(selector, "World 2").doClick());

        // Choosing World 2 is expected to store the WORLD2 constant, release the latch and dispose
        // the dialog; a disposed window is no longer displayable.
        assertEquals(world("WORLD2"), field("chosenWorld").get(null));
        assertEquals(0, latch.getCount());
        assertFalse(selector.isDisplayable());

        CountDownLatch closed = new CountDownLatch(1);
        JDialog closing = (JDialog) onEdt(() -> construct("WorldSelector", CountDownLatch.class, closed));
        // The closing event is dispatched on the event thread, as a user closing the window would
        // be, and no world is chosen first.
        SwingUtilities.invokeAndWait(() -> closing.dispatchEvent(new WindowEvent(closing, WindowEvent.WINDOW_CLOSING)));
        assertEquals(0, closed.getCount(), "closing the selector releases main");
    }

    @Test
    void installClientJar() throws Exception {
        Path dir = Files.createDirectories(home.resolve("Windows_id"));
        Path jar = dir.resolve("Windows.jar");
        byte[] client = "client bytes".getBytes(StandardCharsets.UTF_8);
        served.put("/lit/client.jar", client);
        // The hash file holds the lowercase hex digest plus a newline, so the trailing newline
        // must be accepted.
        served.put("/lit/jar.hash", (sha256(client) + "\n").getBytes(StandardCharsets.UTF_8));

        ensureWorld2Jar(dir);
        assertArrayEquals(client, Files.readAllBytes(jar));

        // Clearing the log lets the next call prove that a jar matching its hash is not downloaded
        // again.
        gets.clear();
        ensureWorld2Jar(dir);
        assertFalse(gets.contains("/lit/client.jar"), "a verified jar is kept");

        // A jar whose content no longer matches the hash is expected to be replaced by the served
        // bytes.
        Files.write(jar, "stale".getBytes(StandardCharsets.UTF_8));
        ensureWorld2Jar(dir);
        assertArrayEquals(client, Files.readAllBytes(jar));

        // With the hash URL answering 404, an existing jar is kept and not downloaded again.
        served.remove("/lit/jar.hash");
        gets.clear();
        ensureWorld2Jar(dir);
        assertArrayEquals(client, Files.readAllBytes(jar));
        assertFalse(gets.contains("/lit/client.jar"), "the installed jar is kept while no hash can be fetched");

        Files.delete(jar);
        // This is the digest of a single zero byte, so it cannot match the served client bytes;
        // the test expects an IOException and no jar left behind.
        served.put("/lit/jar.hash", sha256(new byte[1]).getBytes(StandardCharsets.UTF_8));
        IOException mismatch = assertThrows(IOException.class, () -> ensureWorld2Jar(dir));
        assertEquals("Jar verification failed: Windows.jar", mismatch.getMessage());
        assertFalse(Files.exists(jar));

        // With no jar and no hash at all, the same message is expected and still no file.
        served.remove("/lit/jar.hash");
        IOException noHash = assertThrows(IOException.class, () -> ensureWorld2Jar(dir));
        assertEquals("Jar verification failed: Windows.jar", noHash.getMessage());
        assertFalse(Files.exists(jar));
    }

    @Test
    void provideRuntime() throws Exception {
        Path dir = Files.createDirectories(home.resolve("Windows_id"));
        // The runtime zip served here holds one entry, bin/java.exe.
        served.put("/lit/muchlove.zip", zip("bin/java.exe"));
        assertEquals(false, call("isJDKExtractedValid", dir));

        call("downloadJDK11", dir);
        call("unzipJDK11", dir);
        assertEquals(true, call("isJDKExtractedValid", dir));
        // The runtime is expected to unpack into Windows_idx inside the given folder.
        assertTrue(Files.exists(dir.resolve("Windows_idx/bin/java.exe")));

        gets.clear();
        call("downloadJDK11", dir);
        // A second download call with the zip already present must make no GET at all.
        assertTrue(gets.isEmpty(), "a downloaded zip that opens is reused");

        Path other = Files.createDirectories(home.resolve("other"));
        // The runtime zip is expected at Windows.zip in the given folder. An entry named ../x
        // points outside the target, so unzipping must throw, and no file x may appear in the
        // temporary home.
        Files.write(other.resolve("Windows.zip"), zip("../x"));
        IOException e = assertThrows(IOException.class, () -> call("unzipJDK11", other));
        assertEquals("Invalid zip entry: ../x", e.getMessage());
        assertFalse(Files.exists(home.resolve("x")));
    }

    @Test
    void showProgress() throws Exception {
        JWindow dialog = (JWindow) onEdt(() -> construct("ProgressDialog", Image.class, null));
        // Stored in the static field so the download reports its progress into this dialog.
        field("progressDialog").set(null, dialog);
        served.put("/lit/muchlove.zip", new byte[200_000]);

        // With 30 and 60 passed here, the test expects the bar to end at 60 after the 200,000-byte
        // download completes.
        call("downloadFileWithProgress", constant("JDK_ZIP_URL"), home.resolve("dl.zip"), 30, 60);
        // An empty task run with invokeAndWait waits until the progress updates queued before it
        // have run, so the checks below see the final state.
        SwingUtilities.invokeAndWait(() -> { });

        assertEquals(60, find(dialog, JProgressBar.class).get(0).getValue());
        String message = find(dialog, JLabel.class).get(0).getText();
        // The label text must contain 100%, a whole number of KB/s and an ETA of 0s.
        assertTrue(message.matches(".*Downloading… 100%<br>Speed: \\d+ KB/s<br>ETA: 0s.*"), message);
        assertEquals("0s", call("formatTime", 0L));
        // 125 s is 2 min 5 s, so "02m 05s"; 3725 s is 1 h, 2 min and 5 s, so "1h 02m 05s". An hour
        // is shown only when there is one, and zero gives just "0s".
        assertEquals("02m 05s", call("formatTime", 125L));
        assertEquals("1h 02m 05s", call("formatTime", 3725L));
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    @Test
    void launchClient() throws Exception {
        Path dir = home.resolve("Windows_id");
        Path exe = Files.createDirectories(dir.resolve("Windows_idx/bin")).resolve("java.exe");
        Path args = home.resolve("args.txt");
        // The fake java.exe is a POSIX shell script that writes its arguments to args.txt and
        // exits with 7, so the test needs sh and an executable bit.
        Files.write(exe, ("#!/bin/sh\necho \"$@\" > '" + args + "'\nexit 7\n").getBytes(StandardCharsets.UTF_8));
        assertTrue(exe.toFile().setExecutable(true));

        // The launcher is expected to exit with the child's own status, 7, which exitStatus
        // captures.
        assertEquals(7, exitStatus(() -> call("launchApplication", world("WORLD2"))));
        assertEquals("-jar " + dir.resolve("Windows.jar"),
                new String(Files.readAllBytes(args), StandardCharsets.UTF_8).trim());
    }

    @Test
    void reportFailure() throws Exception {
        Path dir = home.resolve("Windows_id");
        served.put("/lit/client.jar", "client bytes".getBytes(StandardCharsets.UTF_8));
        served.put("/lit/jar.hash", sha256(new byte[1]).getBytes(StandardCharsets.UTF_8));

        // main ends in System.exit, so the whole scenario runs inside exitStatus. The status is
        // recorded whichever thread calls exit, but only a SecurityException on this thread is
        // caught here.
        int status = exitStatus(() -> {
            // main runs on its own thread because it blocks until a world is chosen and the error
            // box is closed.
            Thread main = new Thread(() -> Lovestrap.main(new String[0]));
            main.start();
            // The selector is found by its empty title.
            JDialog selector = awaitDialog("");
            SwingUtilities.invokeAndWait(() -> selectButton(selector, "World 2").doClick());

            JDialog error = awaitDialog("Error");
            List<String> lines = new ArrayList<>();
            for (JLabel l : find(error, JLabel.class)) lines.add(l.getText());
            assertTrue(lines.containsAll(Arrays.asList("Critical error:", "Jar verification failed: Windows.jar")), lines.toString());
            // While the error box is open, main must still be running and must not yet have
            // deleted the world folder.
            assertTrue(main.isAlive() && Files.exists(dir), "main waits while the message box is open");

            SwingUtilities.invokeAndWait(() -> find(error, JButton.class).get(0).doClick());
            main.join(10_000);
            return null;
        });
        // Disposes any window left over so later tests start with none.
        for (Window w : Window.getWindows()) SwingUtilities.invokeAndWait(w::dispose);

        // Closing the error box is expected to exit with status 1 and remove the world folder.
        assertEquals(1, status);
        assertFalse(Files.exists(dir));
    }

    static JDialog awaitDialog(String title) throws InterruptedException {
        // Polls 200 times every 50 ms, about ten seconds, for a showing JDialog with exactly this
        // title.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog titled '" + title + "'");
    }

    void ensureWorld2Jar(Path dir) throws Exception {
        // The two URLs are read from Lovestrap's static constants; the file name decides the jar's
        // name inside dir.
        call("ensureAppJar", dir, constant("W2_JAR_URL"), constant("W2_HASH_URL"), "Windows.jar");
    }

    /** Runs the code with System.exit caught, and gives the status it exited with. */
    static int exitStatus(Callable<?> code) throws Exception {
        // Stays -1 if the code never calls System.exit.
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
            }

            @Override
            public void checkExit(int s) {
                // Records the status, then throws so the JVM does not actually exit.
                status[0] = s;
                throw new SecurityException("exit " + s);
            }
        });
        try {
            code.call();
        } catch (SecurityException ignored) {
        } finally {
            // Always removed, so a failed test does not leave exit blocked for the rest of the
            // run.
            System.setSecurityManager(null);
        }
        return status[0];
    }

    static Object call(String name, Object... args) throws Exception {
        // Takes the first declared method with this name, so overloads are not told apart; invoke
        // with a null target works only for static methods.
        for (Method m : Lovestrap.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    // Unwrapped so tests can assert on the launcher's own exception and message.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object construct(String nested, Class<?> paramType, Object arg) throws Exception {
        // The binary name with $ reaches the nested class; the constructor must take exactly
        // paramType.
        Constructor<?> c = Class.forName("org.zenroro.Lovestrap$" + nested).getDeclaredConstructor(paramType);
        c.setAccessible(true);
        return c.newInstance(arg);
    }

    static Object onEdt(Callable<?> code) throws Exception {
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        // Lambdas cannot assign locals, so the result and any exception travel back in one-element
        // arrays and are rethrown on the caller's thread.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = code.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) throw failure[0];
        return result[0];
    }

    static Object world(String name) throws ClassNotFoundException {
        for (Object w : Class.forName("org.zenroro.Lovestrap$WorldType").getEnumConstants()) {
            // Matches the enum constant whose toString equals the given name.
            if (w.toString().equals(name)) return w;
        }
        throw new AssertionError("no world " + name);
    }

    static String constant(String name) throws Exception {
        return (String) field(name).get(null);
    }

    static Field field(String name) throws NoSuchFieldException {
        Field f = Lovestrap.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static JButton selectButton(Container root, String world) {
        for (JLabel l : find(root, JLabel.class)) {
            // Takes the first button beside the label with this exact text in the same parent,
            // that is, the button on that world's card.
            if (world.equals(l.getText())) return find(l.getParent(), JButton.class).get(0);
        }
        throw new AssertionError("no card " + world);
    }

    static <T> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first, in component order, and recursing into every container, including labels
        // and buttons.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(find((Container) c, type));
        }
        return found;
    }

    static byte[] zip(String entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            // A zip holding a single entry with a one-line shell script as content.
            zip.write("#!/bin/sh\n".getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Lowercase hex with two characters per byte, 64 characters in all, in the same form as
        // the served hash files.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
