/*
 * Shows a world-picker dialog, then makes sure the chosen world's client jar is present and
 * matches the SHA-256 hash published beside it, and on systems whose name lacks "mac" also fetches
 * and unpacks a bundled Java runtime, before running the jar in a child process. main blocks on a
 * CountDownLatch until the picker releases it, then does all network and file work on its own
 * thread. That thread reports to the Swing progress window only through updateProgress, which
 * queues each update on the event thread. The chosen world and the progress window are static
 * fields shared by both threads. Any exception while preparing shows an error, tries to delete the
 * whole install folder and exits with status 1.
 */
package org.zenroro;

import com.formdev.flatlaf.FlatDarkLaf;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class Lovestrap {

    /**
     * Each world has a jar URL, a URL whose first line holds the jar's hex SHA-256, and a local
     * jar file name per platform.
     */
    private static final String W1_JAR_URL = "https://github.com/example-user/game-client/blob/main/World-1.jar?raw=true";
    private static final String W1_HASH_URL = "https://github.com/example-user/game-client/blob/main/World-1.txt?raw=true";
    private static final String W1_WIN_JAR = "Windows_tc.jar";
    private static final String W1_MAC_JAR = "apple4x.jar";
    private static final String W2_JAR_URL = "https://downloads.example/lit/client.jar";
    private static final String W2_HASH_URL = "https://downloads.example/lit/jar.hash";
    private static final String W2_WIN_JAR = "Windows.jar";
    private static final String W2_MAC_JAR = "apple3x.jar";
    private static final String W3_JAR_URL = "https://downloads.example/lit/client.jar";
    private static final String W3_HASH_URL = "https://downloads.example/lit/jar.hash";
    private static final String W3_WIN_JAR = "Windows_ic.jar";
    private static final String W3_MAC_JAR = "apple5x.jar";
    /**
     * The runtime zip is saved under JDK_ZIP_FILE_NAME in the install folder, unpacked into
     * JDK_EXTRACT_FOLDER_NAME and deleted after a successful unpack.
     */
    private static final String JDK_ZIP_URL = "https://downloads.example/lit/muchlove.zip";
    private static final String JDK_ZIP_FILE_NAME = "Windows.zip";
    private static final String JDK_EXTRACT_FOLDER_NAME = "Windows_idx";
    private static final String INSTALL_DIR_NAME = "Windows_id";
    private static final String MAC_INSTALL_DIR_NAME = ".apple3x";
    private static final String ICON_RESOURCE_PATH = "/assets/runelite_splash2.png";

    private enum WorldType { WORLD1, WORLD2, WORLD3 }

    private static final Color RICH_BLACK      = new Color(8, 8, 12);
    private static final Color METALLIC_GOLD   = new Color(173, 142, 51);
    private static final Color GOLD_ACCENT     = new Color(212, 175, 55);
    private static final Color PURE_WHITE      = new Color(245, 245, 245);
    private static final Color DEEP_EBONY      = new Color(18, 18, 24);
    private static final Color LUXURY_SHADE    = new Color(40, 40, 50);

    /**
     * Set on the event thread and read only inside runnables queued there; null until the progress
     * window has been built.
     */
    private static ProgressDialog progressDialog;
    /**
     * Written by a Select button on the event thread and read by main after latch.await returns,
     * which the latch's countDown makes visible; it stays null if the picker is closed without a
     * choice.
     */
    private static WorldType chosenWorld;

    public static void main(String[] args) {
        // Set before FlatDarkLaf.setup so the property is already in place when the look and feel
        // is installed.
        System.setProperty("flatlaf.useWindowDecorations", "true");
        FlatDarkLaf.setup();

        // Count of one, released either by a Select button or by a close request on the picker
        // window.
        CountDownLatch latch = new CountDownLatch(1);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new WorldSelector(latch).setVisible(true);
            }
        });

        // An interrupt is swallowed; main then goes on and exits if no world was chosen.
        try { latch.await(); } catch (InterruptedException ignored) {}
        if (chosenWorld == null) System.exit(0);

        // Queued before any updateProgress call, and the event queue runs in order, so
        // progressDialog is assigned before the first status update runs.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Image icon = loadAssetIcon();
                progressDialog = new ProgressDialog(icon);
                progressDialog.setVisible(true);
            }
        });

        try {
            // Any OS name without "mac" takes the APPDATA-or-home install folder and the bundled
            // runtime.
            String os = System.getProperty("os.name").toLowerCase();
            boolean isMac = os.contains("mac");
            boolean needsJDK = !isMac;
            Path installDir = isMac
                    ? Paths.get(System.getProperty("user.home"), MAC_INSTALL_DIR_NAME)
                    : getInstallDir();
            Files.createDirectories(installDir);

            // The switch covers all three enum values, so the URLs and jar name are set before
            // use.
            String jarUrl = null, hashUrl = null, jarName = null;
            switch (chosenWorld) {
                case WORLD1:
                    jarUrl = W1_JAR_URL; hashUrl = W1_HASH_URL;
                    jarName = isMac ? W1_MAC_JAR : W1_WIN_JAR;
                    break;
                case WORLD2:
                    jarUrl = W2_JAR_URL; hashUrl = W2_HASH_URL;
                    jarName = isMac ? W2_MAC_JAR : W2_WIN_JAR;
                    break;
                case WORLD3:
                    jarUrl = W3_JAR_URL; hashUrl = W3_HASH_URL;
                    jarName = isMac ? W3_MAC_JAR : W3_WIN_JAR;
                    break;
            }

            // Each call sets the bar to an absolute value, so the bar can move backward, e.g. 40
            // after a fresh jar download, then 10 when the runtime download starts.
            updateProgress("Verifying application integrity…\n", 5);
            ensureAppJar(installDir, jarUrl, hashUrl, jarName);

            if (needsJDK) {
                // A runtime folder that already holds a launcher skips both the download and the
                // unpack.
                if (isJDKExtractedValid(installDir)) {
                    updateProgress("JDK 11 ready ✓\n", 50);
                } else {
                    updateProgress("Downloading JDK…\n", 10);
                    downloadJDK11(installDir);
                    updateProgress("Extracting runtime…\n", 60);
                    unzipJDK11(installDir);
                    // Once the zip is deleted, later runs rely only on isJDKExtractedValid to skip
                    // this branch.
                    Files.deleteIfExists(installDir.resolve(JDK_ZIP_FILE_NAME));
                    updateProgress("Finishing up…\n", 70);
                }
            }
        } catch (Exception ex) {
            showError("Critical error:\n" + ex.getMessage());
            ex.printStackTrace();
            // Removes the jar and runtime too, so the next start downloads everything again.
            cleanupInstallDir();
            System.exit(1);
        }

        // Disposal is queued while this thread goes straight on to launch and then blocks on the
        // child process.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                progressDialog.dispose();
            }
        });
        launchApplication(chosenWorld);
    }

    /**
     * Works out the OS, install folder and jar name again on its own, so these rules must stay the
     * same as in main or the launch points at files that were never prepared; the default branch
     * stands for WORLD3.
     */
    private static void launchApplication(WorldType world) {
        boolean isMac = System.getProperty("os.name").toLowerCase().contains("mac");
        boolean needsJDK = !isMac;
        Path installDir = isMac
                ? Paths.get(System.getProperty("user.home"), MAC_INSTALL_DIR_NAME)
                : getInstallDir();
        String jarName;
        switch (world) {
            case WORLD1: jarName = isMac ? W1_MAC_JAR : W1_WIN_JAR; break;
            case WORLD2: jarName = isMac ? W2_MAC_JAR : W2_WIN_JAR; break;
            default:     jarName = isMac ? W3_MAC_JAR : W3_WIN_JAR; break;
        }
        Path jar = installDir.resolve(jarName);

        // Without the bundled runtime, "java" is looked up on the PATH.
        String launcher = "java";
        if (needsJDK) {
            Path jdk = installDir.resolve(JDK_EXTRACT_FOLDER_NAME);
            // javaw.exe is preferred because it runs without opening a console window; java.exe is
            // the fallback.
            launcher = Files.exists(jdk.resolve("bin/javaw.exe"))
                    ? jdk.resolve("bin/javaw.exe").toString()
                    : jdk.resolve("bin/java.exe").toString();
        }
        try {
            ProcessBuilder pb = new ProcessBuilder(launcher, "-jar", jar.toString());
            // The child shares this process's standard streams, so its output appears where the
            // bootstrapper was started.
            pb.inheritIO();
            Process p = pb.start();
            // Exits with the child's exit code once the child ends, so the bootstrapper lives
            // exactly as long as the client.
            System.exit(p.waitFor());
        } catch (Exception ex) {
            showError("Launch error:\n" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Three outcomes: a local jar whose hash matches the remote hash is kept; a local jar is also
     * kept when the hash file can't be fetched; otherwise the jar is downloaded and must match.
     * With no local jar and no reachable hash file, the download is deleted and an IOException is
     * thrown, since nothing can vouch for it.
     */
    private static void ensureAppJar(Path dir, String url, String hashUrl, String jarFileName)
            throws IOException, NoSuchAlgorithmException {
        Path jar = dir.resolve(jarFileName);
        // Fetched first so one value serves both the local check and the check after download.
        String remoteHash = downloadRemoteHash(hashUrl);
        boolean download = true;
        if (Files.exists(jar)) {
            updateProgress("Verifying jar…\n", 10);
            String localHash = computeFileHash(jar);
            // The remote line is trimmed and compared case-insensitively, so upper-case hex or
            // trailing spaces still match the lower-case output of computeFileHash.
            if (localHash != null && remoteHash != null
                    && localHash.equalsIgnoreCase(remoteHash.trim())) {
                updateProgress("Jar verified ✓\n", 10);
                download = false;
            } else if (remoteHash == null) {
                updateProgress("Hash unavailable, keeping installed jar\n", 10);
                download = false;
            } else {
                updateProgress("Jar invalid, redownloading…\n", 15);
            }
        }
        if (download) {
            updateProgress("Downloading jar…\n", 20);
            // Overwrites any rejected local jar; progress runs from 20 to 40 percent.
            downloadFileWithProgress(url, jar, 20, 40);
            String downloadedHash = computeFileHash(jar);
            // A mismatch deletes the file, so a bad jar is never left behind to be launched.
            if (remoteHash == null || !downloadedHash.equalsIgnoreCase(remoteHash.trim())) {
                Files.deleteIfExists(jar);
                throw new IOException("Jar verification failed: " + jarFileName);
            }
            updateProgress("Jar downloaded ✓\n", 40);
        }
    }

    /**
     * Only checks that the folder exists and holds either launcher; the rest of the runtime is not
     * inspected.
     */
    private static boolean isJDKExtractedValid(Path dir) {
        Path jdkDir = dir.resolve(JDK_EXTRACT_FOLDER_NAME);
        return Files.exists(jdkDir) && (
                Files.exists(jdkDir.resolve("bin/javaw.exe"))
                        || Files.exists(jdkDir.resolve("bin/java.exe")));
    }

    /**
     * An existing zip is reused if its first entry header can be read; otherwise it is deleted and
     * downloaded again with progress from 30 to 60 percent.
     */
    private static void downloadJDK11(Path dir) throws IOException {
        Path zip = dir.resolve(JDK_ZIP_FILE_NAME);
        if (Files.exists(zip)) {
            ZipInputStream zis = null;
            try {
                zis = new ZipInputStream(Files.newInputStream(zip));
                if (zis.getNextEntry() != null) {
                    updateProgress("JDK ZIP ✓\n", 25);
                    return;
                }
            } catch (Exception ignored) {
            } finally {
                // Runs before the delete below, so the zip is no longer open when Files.delete is
                // called; Windows refuses to delete a file that is still open.
                if (zis != null) zis.close();
            }
            // Reached when the zip has no entries or reading it threw; an early return from the
            // try skips this delete.
            Files.delete(zip);
        }
        updateProgress("Fetching JDK 11…\n", 30);
        downloadFileWithProgress(JDK_ZIP_URL, zip, 30, 60);
        updateProgress("JDK downloaded ✓\n", 60);
    }

    /**
     * Skips work if a launcher is already there; otherwise it wipes the target folder and unpacks
     * every entry fresh, so files from an earlier partial unpack don't linger.
     */
    private static void unzipJDK11(Path dir) throws IOException {
        Path zip = dir.resolve(JDK_ZIP_FILE_NAME);
        Path out = dir.resolve(JDK_EXTRACT_FOLDER_NAME);
        if (Files.exists(out) && isJDKExtractedValid(dir)) {
            updateProgress("JDK extracted ✓\n", 55);
            return;
        }
        deleteDirectory(out);
        Files.createDirectories(out);
        ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip));
        try {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                // normalize folds ".." segments, e.g. an entry named "../x" resolves to a sibling
                // of the target folder and fails the check below.
                Path p = out.resolve(e.getName()).normalize();
                // Reject entries that would land outside the extraction folder
                if (!p.startsWith(out.normalize())) {
                    throw new IOException("Invalid zip entry: " + e.getName());
                }
                if (e.isDirectory()) {
                    Files.createDirectories(p);
                } else {
                    // Parents are created for every file, because zips need not contain separate
                    // directory entries.
                    Files.createDirectories(p.getParent());
                    // The zip stream reports end of stream at the end of the current entry, so
                    // only this entry's bytes are copied.
                    Files.copy(zis, p, StandardCopyOption.REPLACE_EXISTING);
                }
                zis.closeEntry();
            }
        } finally {
            zis.close();
        }
        updateProgress("JDK extracted ✓\n", 60);
    }

    /**
     * APPDATA is the per-user roaming folder on Windows; when it is unset or empty the user's home
     * folder is used instead.
     */
    private static Path getInstallDir() {
        String appData = System.getenv("APPDATA");
        return (appData != null && !appData.isEmpty())
                ? Paths.get(appData, INSTALL_DIR_NAME)
                : Paths.get(System.getProperty("user.home"), INSTALL_DIR_NAME);
    }

    /**
     * A HEAD request supplies the total size, then a second request streams the body into dest,
     * and each 8 KB chunk queues one status update. An error HTTP status makes getInputStream
     * throw an IOException, which reaches the caller.
     */
    private static void downloadFileWithProgress(String urlStr, Path dest, int startPct, int endPct)
            throws IOException {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            URL url = mirrorUrl(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("HEAD");
            conn.connect();
            // -1 when the server sends no length; every branch below then shows startPct, 0% and a
            // dash for the ETA.
            long totalLen = conn.getContentLengthLong();
            conn.disconnect();

            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            in = conn.getInputStream();
            // CREATE with TRUNCATE_EXISTING replaces any earlier partial file instead of appending
            // to it.
            out = Files.newOutputStream(dest, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            byte[] buf = new byte[8192];
            long read = 0;
            long t0 = System.currentTimeMillis();
            int r;
            while ((r = in.read(buf)) != -1) {
                out.write(buf, 0, r);
                read += r;
                // Maps bytes read onto the caller's slice of the bar: with start 20, end 40, 512
                // KB read of 1024 KB, the bar shows 20 + 0.5 × 20 = 30 while the text shows 50%.
                int pct = (totalLen > 0)
                        ? startPct + (int) ((read * 1.0 / totalLen) * (endPct - startPct))
                        : startPct;
                long dt = System.currentTimeMillis() - t0;
                // The added 0.001 s keeps the first chunk from dividing by zero when no time has
                // passed yet.
                double sp = read / 1024.0 / ((dt / 1000.0) + 0.001);
                // Remaining KB over KB/s gives seconds, e.g. 500 KB left at 250 KB/s gives 2 s,
                // shown as "00m 02s".
                long rem = (totalLen > 0) ? (long) (((totalLen - read) / 1024.0) / sp) : 0;
                updateProgress(String.format("Downloading… %d%%\nSpeed: %.0f KB/s\nETA: %s",
                                (totalLen > 0) ? (int) (read * 100 / totalLen) : 0, sp,
                                (totalLen > 0) ? formatTime(rem) : "—"),
                        Math.min(pct, 100));
            }
        } finally {
            if (out != null) out.close();
            if (in != null) in.close();
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * When the lovestrap.mirror system property is set, only scheme, host and port are swapped:
     * the mirror prefix is glued to getFile, which keeps the path and any query, such as
     * "?raw=true".
     */
    private static URL mirrorUrl(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        String mirror = System.getProperty("lovestrap.mirror");
        return mirror != null ? new URL(mirror + url.getFile()) : url;
    }

    /**
     * Streams the whole file through SHA-256 and returns 64 lower-case hex characters; "%02x" on a
     * byte pads to two digits and formats negative bytes in their unsigned form, e.g. -1 gives
     * "ff".
     */
    private static String computeFileHash(Path p) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        InputStream in = Files.newInputStream(p);
        try {
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) != -1) md.update(buf, 0, r);
        } finally {
            in.close();
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Returns the body's first line without its line break, or null when the body is empty or any
     * IOException occurs, including an error HTTP status; callers treat null as "hash
     * unavailable".
     */
    private static String downloadRemoteHash(String url) {
        HttpURLConnection conn = null;
        BufferedReader rd = null;
        try {
            conn = (HttpURLConnection) mirrorUrl(url).openConnection();
            conn.connect();
            rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            return rd.readLine();
        } catch (IOException ignored) {
            return null;
        } finally {
            try { if (rd != null) rd.close(); } catch (IOException ignored) {}
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Zero or negative input shows "0s"; minutes wrap at 60 and appear with hours only once an
     * hour is reached, e.g. 3725 gives "1h 02m 05s" and 125 gives "02m 05s".
     */
    private static String formatTime(long s) {
        if (s <= 0) return "0s";
        long m = (s / 60) % 60, h = s / 3600;
        return h > 0
                ? String.format("%dh %02dm %02ds", h, m, s % 60)
                : String.format("%02dm %02ds", m, s % 60);
    }

    /**
     * Callable from any thread; the queued update is dropped if the progress window hasn't been
     * created.
     */
    private static void updateProgress(String msg, int pct) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) progressDialog.updateStatus(msg, pct);
            }
        });
    }

    /**
     * invokeAndWait blocks until the message box is dismissed, so the caller's cleanup and exit
     * wait for the user. Nothing is shown when the progress window was never created, and
     * exceptions from the handoff are swallowed.
     */
    private static void showError(String msg) {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        JOptionPane.showMessageDialog(progressDialog, msg, "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Returns null when the classpath resource is missing or unreadable; both windows then leave
     * out the icon label.
     */
    private static Image loadAssetIcon() {
        InputStream is = Lovestrap.class.getResourceAsStream(ICON_RESOURCE_PATH);
        try {
            return is != null ? ImageIO.read(is) : null;
        } catch (IOException ignored) {
            return null;
        } finally {
            try { if (is != null) is.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Uses the same Mac-or-Windows folder choice as main, walks it and deletes in reverse path
     * order so each child is removed before its parent. Every error is ignored, so as much as
     * possible is deleted.
     */
    private static void cleanupInstallDir() {
        Path dir = System.getProperty("os.name").toLowerCase().contains("mac")
                ? Paths.get(System.getProperty("user.home"), MAC_INSTALL_DIR_NAME)
                : getInstallDir();
        if (Files.exists(dir)) {
            try (Stream<Path> walk = Files.walk(dir)) {
                walk.sorted(Comparator.reverseOrder()).forEach(new Consumer<Path>() {
                    @Override
                    public void accept(Path p) {
                        try { Files.delete(p); } catch (Exception ignored) {}
                    }
                });
            } catch (IOException ignored) {}
        }
    }

    /**
     * Also deletes children before their parent, but a failing walk is thrown while failing single
     * deletes are skipped, so leftover files can remain inside the folder.
     */
    private static void deleteDirectory(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> walk = Files.walk(dir)) {
                walk.sorted(Comparator.reverseOrder()).forEach(new Consumer<Path>() {
                    @Override
                    public void accept(Path p) {
                        try { Files.delete(p); } catch (IOException ignored) {}
                    }
                });
            }
        }
    }

    /**
     * Undecorated 1000×600 dialog with 32-pixel rounded corners: an icon header above three world
     * cards in one row.
     */
    private static class WorldSelector extends JDialog {
        private static final int CARD_ELEVATION = 4;

        WorldSelector(CountDownLatch latch) {
            setUndecorated(true);
            // A fully transparent background lets the rounded shape and painted cards show without
            // a square frame.
            setBackground(new Color(0, 0, 0, 0));
            setSize(1000, 600);
            setShape(new RoundRectangle2D.Double(0, 0, 1000, 600, 32, 32));
            setLocationRelativeTo(null);
            setLayout(new BorderLayout(0, 30));
            getContentPane().setBackground(RICH_BLACK);

            JPanel header = new JPanel(new BorderLayout());
            header.setOpaque(false);
            header.setBorder(new EmptyBorder(30, 0, 10, 0));
            Image icon = loadAssetIcon();
            if (icon != null) {
                JLabel l = new JLabel(new ImageIcon(icon.getScaledInstance(160, 160, Image.SCALE_SMOOTH)));
                l.setHorizontalAlignment(JLabel.CENTER);
                header.add(l, BorderLayout.CENTER);
            }
            add(header, BorderLayout.NORTH);

            JPanel grid = new JPanel(new GridLayout(1, 3, 30, 30));
            grid.setOpaque(false);
            grid.setBorder(new EmptyBorder(0, 40, 40, 40));

            grid.add(buildCard(
                    "World 1",
                    "Custom\n" +
                            "One of One\n" +
                            "Mutations\n" +
                            "Ascendancies\n" +
                            "Perks\n" +
                            "Thrilling Bossing",
                    WorldType.WORLD1, latch
            ));
            grid.add(buildCard(
                    "World 2",
                    "Progression\n" +
                            "Semi-Custom\n" +
                            "Unique\n" +
                            "Fast-Paced\n" +
                            "Custom Gambling",
                    WorldType.WORLD2, latch
            ));
            // Its button is wired like the others, so choosing it picks WORLD3.
            grid.add(buildCard(
                    "World 3",
                    "Unavailable",
                    WorldType.WORLD3, latch
            ));
            add(grid, BorderLayout.CENTER);
            // A close request releases the latch with chosenWorld still null, which makes main
            // exit with status 0.
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    latch.countDown();
                }
            });
        }

        /**
         * Turns newline-separated features into bullet lines, e.g. "A\nB" becomes "• A\n• B", and
         * adds a button that records world and closes the picker.
         */
        private JPanel buildCard(String title, String features, WorldType world, CountDownLatch latch) {
            ElitePanel p = new ElitePanel();
            p.setLayout(new BorderLayout());
            p.setBorder(new EmptyBorder(30, 28, 30, 28));

            JLabel titleLbl = new JLabel(title, JLabel.CENTER);
            titleLbl.setFont(new Font("Dialog", Font.BOLD, 28));
            titleLbl.setForeground(METALLIC_GOLD);
            titleLbl.setBorder(new EmptyBorder(0, 0, 12, 0));

            JTextPane feats = new JTextPane();
            feats.setText("• " + features.replace("\n", "\n• "));
            feats.setFont(new Font("Dialog", Font.PLAIN, 15));
            feats.setForeground(PURE_WHITE);
            feats.setEditable(false);
            feats.setOpaque(false);
            feats.setMargin(new Insets(4, 8, 4, 8));

            JButton btn = new JButton("Select");
            btn.setFont(new Font("Dialog", Font.BOLD, 16));
            btn.setForeground(METALLIC_GOLD);
            btn.setBackground(new Color(0, 0, 0, 0));
            btn.setBorder(new MatteBorder(2, 2, 2, 2, METALLIC_GOLD));
            btn.setFocusPainted(false);
            // Only the height of 40 counts: the SOUTH slot of BorderLayout stretches the button to
            // the card's width.
            btn.setPreferredSize(new Dimension(0, 40));

            btn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Set before countDown so the waiting main thread sees the choice once await
                    // returns.
                    chosenWorld = world;
                    dispose();
                    latch.countDown();
                }
            });
            btn.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    // Hover fill swaps to the accent color and back to transparent on exit.
                    btn.setBackground(GOLD_ACCENT);
                }
                @Override
                public void mouseExited(MouseEvent e) {
                    btn.setBackground(new Color(0, 0, 0, 0));
                }
            });

            p.add(titleLbl, BorderLayout.NORTH);
            p.add(feats,    BorderLayout.CENTER);
            p.add(btn,      BorderLayout.SOUTH);
            return p;
        }

        /**
         * A card background that lifts up to CARD_ELEVATION pixels while the mouse is over it,
         * animated by a Swing timer; only the painted background moves, child components keep
         * their layout positions.
         */
        private class ElitePanel extends JPanel {
            private float elev = 0f;
            private boolean hover = false;
            private javax.swing.Timer timer;

            ElitePanel() {
                setOpaque(false);
                // Every 16 ms the lift moves 20% of the way to its target; from 0 toward 4 the gap
                // is 4 × 0.8ⁿ, below 0.1 after 17 steps, so the 18th tick snaps to the target and
                // stops the timer, about 0.3 s in all.
                timer = new javax.swing.Timer(16, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        float trg = hover ? CARD_ELEVATION : 0f;
                        if (Math.abs(elev - trg) < 0.1f) {
                            elev = trg;
                            repaint();
                            timer.stop();
                        } else {
                            elev += (trg - elev) * 0.2f;
                            repaint();
                        }
                    }
                });
                addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseEntered(MouseEvent e) {
                        hover = true;
                        // Enter and exit only flip the target and restart the timer; the ticks do
                        // the movement.
                        timer.start();
                    }
                    @Override
                    public void mouseExited(MouseEvent e) {
                        hover = false;
                        timer.start();
                    }
                });
            }

            @Override
            protected void paintComponent(Graphics g) {
                // Drawing on a copy keeps the translate and stroke away from the Graphics passed
                // to super.paintComponent and the children.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                int w = getWidth(), h = getHeight(), arc = 24;
                g2.translate(0, -elev);
                g2.setColor(new Color(0, 0, 0, 120));
                // Dark shadow inset 4 pixels, painted before the body so the body covers all but
                // its lower edges.
                g2.fillRoundRect(4, 4, w - 8, h - 8, arc, arc);
                GradientPaint gp = new GradientPaint(0, 0, RICH_BLACK, 0, h, LUXURY_SHADE);
                g2.setPaint(gp);
                g2.fillRoundRect(0, 0, w, h, arc, arc);
                g2.setColor(hover ? GOLD_ACCENT : METALLIC_GOLD);
                g2.setStroke(new BasicStroke(2f));
                g2.drawRoundRect(1, 1, w - 2, h - 2, arc, arc);
                g2.translate(0, elev);
                g2.dispose();
                // The panel is non-opaque, so the default painting adds no background over the
                // custom one.
                super.paintComponent(g);
            }
        }
    }

    /**
     * Borderless 600×400 rounded window showing the icon, a centered status message and a gold
     * bar; it can be dragged with the mouse because it has no title bar.
     */
    private static class ProgressDialog extends JWindow {
        private final JLabel messageLabel;
        private final JProgressBar progressBar;
        private int dragX, dragY;

        ProgressDialog(Image icon) {
            setBackground(new Color(0, 0, 0, 0));
            setSize(600, 400);
            setShape(new RoundRectangle2D.Double(0, 0, 600, 400, 32, 32));
            setLocationRelativeTo(null);
            setLayout(new BorderLayout());

            JPanel content = new JPanel(new BorderLayout()) {
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    GradientPaint gp = new GradientPaint(0, 0, RICH_BLACK, 0, getHeight(), DEEP_EBONY);
                    g2.setPaint(gp);
                    g2.fillRoundRect(0, 0, getWidth(), getHeight(), 32, 32);
                    g2.setColor(new Color(0, 0, 0, 80));
                    // Translucent inner rectangle inset 5 pixels darkens the middle for a soft
                    // inner-shadow look.
                    g2.fillRoundRect(5, 5, getWidth() - 10, getHeight() - 10, 28, 28);
                    g2.setColor(new Color(173, 142, 51, 40));
                    g2.setStroke(new BasicStroke(2f));
                    g2.drawRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 32, 32);
                    g2.dispose();
                }
            };
            content.setBorder(new EmptyBorder(40, 60, 40, 60));
            content.setOpaque(false);

            messageLabel = new JLabel("", JLabel.CENTER);
            messageLabel.setForeground(PURE_WHITE);
            messageLabel.setFont(new Font("Dialog", Font.PLAIN, 16));
            messageLabel.setBorder(new EmptyBorder(0, 0, 30, 0));

            progressBar = new JProgressBar(0, 100) {
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    int w = getWidth(), h = getHeight();
                    g2.setColor(new Color(0, 0, 0, 90));
                    g2.fillRoundRect(0, 0, w, h, 8, 8);
                    // Fill width follows value over maximum, e.g. 30 of 100 on a 400-pixel bar
                    // fills 120 pixels.
                    int pw = (int) (w * ((double) getValue() / getMaximum()));
                    g2.setPaint(new GradientPaint(0, 0, METALLIC_GOLD, 0, h, GOLD_ACCENT));
                    g2.fillRoundRect(0, 0, pw, h, 8, 8);
                    g2.dispose();
                }
            };
            progressBar.setPreferredSize(new Dimension(0, 14));
            progressBar.setBorder(BorderFactory.createEmptyBorder());

            if (icon != null) {
                JLabel ico = new JLabel(new ImageIcon(icon.getScaledInstance(120, 120, Image.SCALE_SMOOTH)));
                ico.setHorizontalAlignment(JLabel.CENTER);
                ico.setBorder(new EmptyBorder(0, 0, 20, 0));
                content.add(ico, BorderLayout.NORTH);
            }
            content.add(messageLabel, BorderLayout.CENTER);
            content.add(progressBar, BorderLayout.SOUTH);

            add(content);

            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // The press point within the window, kept so dragging moves the window without
                    // it jumping to the cursor.
                    dragX = e.getX();
                    dragY = e.getY();
                }
            });
            addMouseMotionListener(new MouseAdapter() {
                @Override
                public void mouseDragged(MouseEvent e) {
                    // New top-left is the cursor's screen position minus the press offset.
                    setLocation(e.getXOnScreen() - dragX, e.getYOnScreen() - dragY);
                }
            });
        }

        /**
         * Must run on the event thread, as updateProgress arranges; HTML wrapping lets a JLabel
         * render the message's line breaks, which become <br>.
         */
        void updateStatus(String msg, int pct) {
            messageLabel.setText("<html><div style='text-align:center;'>" + msg.replace("\n", "<br>") + "</div></html>");
            progressBar.setValue(pct);
        }
    }
}
