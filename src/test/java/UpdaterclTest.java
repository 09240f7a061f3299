/*
 * Runs the Updatercl applet end to end: each test starts a local device server on a free port with
 * an empty uploads folder, opens the applet through AppletHost pointed at that server, and then
 * plays the user's part. The chooser and option dialogs are found by polling the on-screen windows
 * (showing, find) and are operated on the Swing event thread (choose, answer), while waitFor polls
 * the applet's bars, labels and button from the test thread. Expected messages are built from the
 * English language file that the server also reads, so a changed text breaks no test. After each
 * test the applet is stopped, every window is disposed and the server is shut down.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.sun.net.httpserver.HttpServer;

/**
 * Each test starts the real applet through the host stand-in against the device stand-in, and
 * answers its chooser and dialogs as a user would.
 */
class UpdaterclTest {

    /**
     * Loaded once for the class; the server falls back to this same file when the applet asks for
     * a language with no file of its own.
     */
    static final Properties LANG = new Properties();

    /**
     * JUnit gives each test a fresh folder; it holds the uploads folder and the update.zip written
     * by zip().
     */
    @TempDir
    Path dir;
    Path uploads;
    HttpServer server;
    /**
     * Stays null until open() runs, which leave() checks.
     */
    AppletHost host;

    @BeforeAll
    static void texts() throws Exception {
        try (Reader in = Files.newBufferedReader(Paths.get("stubs", "lang-en.properties"))) {
            LANG.load(in);
        }
    }

    @BeforeEach
    void serve() throws Exception {
        // The folder must exist before the server starts, since its f=5 step lists and empties it.
        uploads = Files.createDirectory(dir.resolve("uploads"));
        // Port 0 lets the system pick a free port; open() reads it back from the server.
        server = DeviceServer.start(0, uploads);
    }

    @AfterEach
    void leave() {
        if (host != null) host.applet.stop();
        // Disposing every window, not only the host frame, also closes any chooser or dialog a
        // test left open, so showing() in the next test cannot match a stale one.
        for (Window window : Window.getWindows()) window.dispose();
        server.stop(0);
    }

    // Start, with a colour parameter reaching the labels.
    @Test
    void startFetchesTextsCleansUpAndOpensTheChooser() throws Exception {
        // The file is written before the applet starts, so its removal shows that the start ran
        // the server's cleanup step, which deletes every file in the folder.
        Files.writeString(uploads.resolve("old.bin"), "left over");
        Updatercl applet = open("XWEB=f5", "FGCOLOR=#FF8000");
        JFileChooser chooser = showing(JFileChooser.class);
        assertEquals(text("CHOOSE_FILE"), chooser.getDialogTitle());
        assertEquals(text("TOTAL_PRG"), applet.total_label.getText());
        assertEquals(text("CONN_WAIT"), applet.state_label.getText());
        // 0xFF8000 is the FGCOLOR value passed as a parameter.
        assertEquals(new Color(0xFF8000), applet.state_label.getForeground());
        assertEquals(text("CLOSE_BUT"), applet.button.getText());
        assertFalse(applet.button.isEnabled());
        assertFalse(Files.exists(uploads.resolve("old.bin")));
    }

    // The chooser's filter, and cancel ends the run.
    @Test
    void chooserShowsFoldersAndZipArchivesAndCancelEndsTheRun() throws Exception {
        Updatercl applet = open("XWEB=f5");
        // The filter is taken from the chooser that the applet opened, not built here.
        FileFilter filter = showing(JFileChooser.class).getFileFilter();
        assertTrue(filter.accept(dir.toFile()));
        assertTrue(filter.accept(new File("update.zip")));
        // Both letter cases must pass, so the applet has to accept upper case ZIP as well as lower
        // case.
        assertTrue(filter.accept(new File("UPDATE.ZIP")));
        assertFalse(filter.accept(new File("update.tar")));
        choose(null);
        waitFor(applet.button::isEnabled);
        assertEquals(text("UPGRADE_ABORT"), applet.state_label.getText());
    }

    @Test
    void archiveWithNeitherScriptNorLibraryIsRefused() throws Exception {
        Updatercl applet = open("XWEB=f5");
        choose(zip("readme.txt", "no update here"));
        // The message is FILESMISSING, the missing script name and UPGRADE_ABORT, each on its own
        // line.
        assertEquals(text("FILESMISSING") + "\npreinstall.sh\n" + text("UPGRADE_ABORT"), answer("ok"));
        waitFor(applet.button::isEnabled);
    }

    @Test
    void archiveCutShortInAnEntryIsDamaged() throws Exception {
        StringBuilder data = new StringBuilder();
        // The seed 1 gives the same 40000 characters on every run, drawn from 32 to 125 because
        // the upper bound is exclusive; such random text barely compresses, so data.bin stays
        // close to 40000 bytes inside the archive and halving the file cuts into that entry after
        // preinstall.sh was stored whole.
        new Random(1).ints(40000, ' ', '~').forEach(c -> data.append((char) c));
        Path archive = zip("preinstall.sh", "echo NOUPDATEREQ", "data.bin", data.toString());
        byte[] whole = Files.readAllBytes(archive);
        Files.write(archive, Arrays.copyOf(whole, whole.length / 2));
        open("XWEB=f5");
        choose(archive);
        assertEquals(text("ERRORZIPFILE"), answer("ok"));
        // The damage must be found before anything is uploaded.
        assertFalse(Files.exists(uploads.resolve("preinstall.sh")));
    }

    @Test
    void libraryArchiveAloneIsSentAndFillsBothBars() throws Exception {
        Updatercl applet = open("XWEB=f5");
        choose(zip("fammodlibs.zip", "library bytes"));
        // 400 is the value the tests expect from a bar at the end of a run.
        waitFor(() -> applet.pbar2.getValue() == 400);
        assertEquals(400, applet.pbar1.getValue());
        assertEquals(text("OPERFINISH"), applet.state_label.getText());
        assertEquals("library bytes", Files.readString(uploads.resolve("fammodlibs.zip")));
    }

    // The controller refuses the library or script upload (TOTLEN=-1).
    @ParameterizedTest
    @ValueSource(strings = {"fammodlibs.zip", "preinstall.sh"})
    void refusedUploadEndsTheRun(String name) throws Exception {
        Updatercl applet = open("XWEB=f5");
        // An empty entry makes the server refuse it: for the body "preinstall.sh" plus CR LF, 15
        // bytes, the CR sits at 13, 13 + 2 is not below 15, so the reply is TOTLEN=-1.
        choose(zip(name, ""));
        assertEquals(text("ERRORFILE") + "\n" + name + "\n" + text("UPGRADE_ABORT"), answer("ok"));
        waitFor(applet.button::isEnabled);
        assertEquals(text("ERRORUPLOAD"), applet.state_label.getText());
    }

    @Test
    void scriptSayingNoUpdateIsNeededEndsTheRun() throws Exception {
        Updatercl applet = open("XWEB=f5");
        // The server runs the uploaded script with sh in the uploads folder and sends its output
        // back as the answer to step f=1.
        choose(zip("preinstall.sh", "echo NOUPDATEREQ"));
        assertEquals(text("NOUPDATE"), answer("ok"));
        waitFor(() -> applet.button.isEnabled() && applet.pbar1.getValue() == 400);
        assertEquals(text("OPERFINISH"), applet.state_label.getText());
    }

    // A script that answers nothing ends the run, and the blinking stops with it.
    @Test
    void scriptAnsweringNothingLeavesTheCloseButtonUsable() throws Exception {
        Updatercl applet = open("XWEB=f5");
        // true prints nothing, so the f=1 answer is empty.
        choose(zip("preinstall.sh", "true"));
        answer("ok");
        waitFor(applet.button::isEnabled);
        // The pause lets any blinking still running act on the button before it is checked a
        // second time.
        Thread.sleep(2500);
        assertTrue(applet.button.isEnabled());
    }

    @Test
    void xwebF9SendsTheF9Script() throws Exception {
        open("XWEB=f9");
        // With no preinstall.sh in the folder, the server runs preinstallf9.sh instead.
        choose(zip("preinstallf9.sh", "echo NOUPDATEREQ"));
        assertEquals(text("NOUPDATE"), answer("ok"));
    }

    @Test
    void listedFilesAreUploadedAndInstalled() throws Exception {
        Updatercl applet = open("XWEB=f5");
        // The recorder is attached before the run starts so that every colour change made during
        // the run is caught.
        List<Object> colours = recordColours(applet);
        // In each D| line the fifth field is the size; the f=2 listing prints it and f=3 compares
        // it with the stored file, and 5 and 3 match "hello" and "abc", so the install answers OK.
        choose(zip("preinstall.sh", "echo 'D|a.bin|1|x|5'; echo 'D|b.bin|1|x|3'", "a.bin", "hello", "b.bin", "abc"));
        // The server's f=2 text separates entries with a backslash and n, not with a line break,
        // so this passes only if the applet turns each of those pairs into a real line break.
        assertTrue(answer("ok").endsWith("\na.bin (5 bytes)\nb.bin (3 bytes)"));
        JOptionPane confirm = showing(JOptionPane.class);
        // The dialog title is read from the window that holds the option pane.
        assertEquals(text("CONFIRMTITLE"), ((Dialog) SwingUtilities.getWindowAncestor(confirm)).getTitle());
        assertEquals(text("CONFIRMINSTALL"), answer("yes"));
        assertTrue(answer("ok").startsWith("The update is finished"));
        waitFor(applet.button::isEnabled);
        assertEquals(text("INSTALLOK"), applet.current_label.getText());
        assertTrue(colours.contains(Color.green));
        assertEquals(400, applet.pbar1.getValue());
        assertEquals(400, applet.pbar2.getValue());
        assertEquals("hello", Files.readString(uploads.resolve("a.bin")));
        assertEquals("abc", Files.readString(uploads.resolve("b.bin")));
    }

    @Test
    void listedFileMissingFromTheArchiveEndsTheRun() throws Exception {
        Updatercl applet = open("XWEB=f5");
        choose(zip("preinstall.sh", "echo 'D|a.bin|1|x|5'; echo 'D|gone.bin|1|x|4'", "a.bin", "hello"));
        // Unlike the archive with no script, a blank line comes before UPGRADE_ABORT here.
        assertEquals(text("FILESMISSING") + "\ngone.bin\n\n" + text("UPGRADE_ABORT"), answer("ok"));
        waitFor(applet.button::isEnabled);
        assertEquals(text("UPGRADE_ABORT"), applet.state_label.getText());
    }

    @Test
    void noAtTheConfirmDialogUploadsNothing() throws Exception {
        Updatercl applet = open("XWEB=f5");
        choose(zip("preinstall.sh", "echo 'D|a.bin|1|x|5'", "a.bin", "hello"));
        answer("ok");
        answer("no");
        waitFor(applet.button::isEnabled);
        assertEquals(text("UPGRADE_ABORT"), applet.state_label.getText());
        // Answering no must stop the run before any listed file is uploaded.
        assertFalse(Files.exists(uploads.resolve("a.bin")));
    }

    @Test
    void installThatIsNotOkShowsTheError() throws Exception {
        Updatercl applet = open("XWEB=f5", "COLOR-ERR=#880000");
        List<Object> colours = recordColours(applet);
        // The listed size 99 differs from the 5 bytes of hello, so f=3 names a.bin instead of
        // answering OK and f=4 reports that nothing was installed.
        choose(zip("preinstall.sh", "echo 'D|a.bin|1|x|99'", "a.bin", "hello"));
        answer("ok");
        answer("yes");
        assertTrue(answer("ok").contains("a.bin"));
        waitFor(applet.button::isEnabled);
        assertEquals(text("INSTALLERR"), applet.current_label.getText());
        // 0x880000 is the COLOR-ERR value passed as a parameter.
        assertTrue(colours.contains(new Color(0x880000)));
    }

    @Test
    void closeButtonAsksTheHostForTheClosePage() throws Exception {
        Updatercl applet = open("XWEB=f5");
        choose(null);
        waitFor(applet.button::isEnabled);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The host prints the URL it is asked to show, so System.out is captured and restored in
        // finally even if the click throws.
        System.setOut(new PrintStream(printed, true));
        try {
            // The click runs on the event thread, and showing the document also makes the host
            // leave the page, which disposes the frame.
            SwingUtilities.invokeAndWait(applet.button::doClick);
        } finally {
            System.setOut(out);
        }
        // The close page lies at closew.html under the code base that open() gave.
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/closew.html", printed.toString().trim());
        assertFalse(host.frame.isDisplayable());
    }

    @Test
    void leavingThePageEndsTheBlinkThread() throws Exception {
        // The threads from before the start are noted so that only a blink thread started by this
        // applet can match the filter below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        open("XWEB=f5");
        Thread blink = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().equals("Updatercl$1") && !before.contains(t))
                .findFirst().orElseThrow();
        showing(JFileChooser.class);
        // The closing event makes the host leave the page as a browser would: stop, destroy, then
        // dispose.
        SwingUtilities.invokeAndWait(() -> host.frame.dispatchEvent(new WindowEvent(host.frame, WindowEvent.WINDOW_CLOSING)));
        // Waits up to 5 seconds for the thread to end before checking it.
        blink.join(5000);
        assertFalse(blink.isAlive());
    }

    Updatercl open(String... params) throws Exception {
        host = AppletHost.open("http://127.0.0.1:" + server.getAddress().getPort() + "/", params);
        return host.applet;
    }

    static String text(String key) {
        return LANG.getProperty(key);
    }

    Path zip(String... namesAndContents) throws Exception {
        // Each call rewrites the same update.zip; the arguments come in name, content pairs, so an
        // odd count runs past the end of the array.
        Path archive = dir.resolve("update.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(archive))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes());
            }
        }
        return archive;
    }

    /** Every foreground colour that the current label is given. */
    static List<Object> recordColours(Updatercl applet) {
        // The listener runs on the event thread while the test thread reads, hence a copy-on-write
        // list.
        List<Object> colours = new CopyOnWriteArrayList<>();
        applet.current_label.addPropertyChangeListener("foreground", e -> colours.add(e.getNewValue()));
        return colours;
    }

    /** Approves the archive in the open chooser, or cancels it when archive is null. */
    static void choose(Path archive) throws Exception {
        JFileChooser chooser = showing(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            if (archive == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(archive.toFile());
                chooser.approveSelection();
            }
        });
    }

    /** Presses the button (ok, yes or no) of the open option dialog and returns its message. */
    static String answer(String button) throws Exception {
        JOptionPane pane = showing(JOptionPane.class);
        // The label of the button is looked up for the pane's locale, such as
        // OptionPane.yesButtonText, so that find can match the button by its text.
        String label = UIManager.getString("OptionPane." + button + "ButtonText", pane.getLocale());
        JButton pressed = find(pane, JButton.class, label);
        SwingUtilities.invokeAndWait(pressed::doClick);
        return String.valueOf(pane.getMessage());
    }

    /** Waits for a window on screen that holds a component of the type. */
    static <T extends Component> T showing(Class<T> type) throws Exception {
        // Polls every 50 ms for up to 20 seconds; windows that are not showing are skipped, so
        // disposed dialogs are not matched.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Window window : Window.getWindows()) {
                T found = window.isShowing() ? find(window, type, null) : null;
                if (found != null) return found;
            }
        }
        // fail throws, so the return only satisfies the generic type.
        return fail("no " + type.getSimpleName() + " on screen");
    }

    static <T extends Component> T find(Component component, Class<T> type, String text) {
        // A non-null text is only usable with type JButton, because the match casts the component
        // to JButton.
        if (type.isInstance(component) && (text == null || text.equals(((JButton) component).getText()))) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // The condition is checked before each 50 ms sleep, and the wait fails once 20 seconds
        // have passed.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) fail("timed out");
        }
    }
}
