/*
 * Runs the program end to end in a child JVM whose working folder holds version.cfg and
 * update.cfg, against a notice page and update archive served by a local HttpServer, then checks
 * the files the run left behind. run writes the notice and starts AnsweringMain with the notice
 * address as the notice.url property. It waits for the child to exit and returns the child's
 * combined output, which the tests search for the dialog lines AnsweringMain prints. serve must
 * run before each test and stop after it, since the tests build links from the server's port.
 */
package secret;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Runs the program in a child JVM in a scratch working folder, against notice pages served here. */
class UpdateRunTest {

    /**
     * The child's main: answers each option pane as it shows (No to the restart question), then starts the program
     * through the form's own main, which builds it on the event thread, so no answer comes before its dialog waits.
     */
    public static class AnsweringMain {
        public static void main(String[] args) throws IOException {
            Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
                // Only shown dialogs whose first content component is an option pane count; the
                // title is printed so tests can tell which notice appeared and how many times.
                if (e.getID() == ComponentEvent.COMPONENT_SHOWN && e.getSource() instanceof JDialog dialog
                        && dialog.getContentPane().getComponent(0) instanceof JOptionPane pane) {
                    System.out.println("dialog " + dialog.getTitle());
                    // after the pane's own shown listener, which clears the value
                    EventQueue.invokeLater(() -> pane.setValue(JOptionPane.NO_OPTION));
                }
            }, AWTEvent.COMPONENT_EVENT_MASK);
            noned.main(args);
        }
    }

    @TempDir
    Path dir;
    /**
     * site is the folder the server reads files from; work becomes the child's working folder.
     */
    Path site;
    Path work;
    HttpServer server;

    @BeforeEach
    void serve() throws IOException {
        site = Files.createDirectories(dir.resolve("site"));
        work = Files.createDirectories(dir.resolve("work"));
        // These are the starting values the tests compare against, so a run that changes nothing
        // leaves 1.0 and 1.
        Files.writeString(work.resolve("version.cfg"), "1.0");
        Files.writeString(work.resolve("update.cfg"), "1");
        // Port 0 picks a free port, which the tests read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Maps the request path to a file under site by dropping the leading slash, so
            // /notice.html serves site/notice.html; if the file is missing, the read throws inside
            // the handler and no 200 is sent.
            byte[] body = Files.readAllBytes(site.resolve(exchange.getRequestURI().getPath().substring(1)));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    String address(int port, String file) {
        return "http://127.0.0.1:" + port + "/" + file;
    }

    /** Serves a notice naming the notify value and update link, runs the program to its end and gives what it printed. */
    String run(String notify, String updateLink) throws Exception {
        Files.writeString(site.resolve("notice.html"), "<html>\n<app-notify>" + notify + "</app-notify>\n<app-notice>New</app-notice>\n"
                + "<app-version>2.0</app-version>\n<app-update>" + updateLink + "</app-update>\n</html>\n");
        Path out = dir.resolve("out.txt");
        // Uses the same Java binary and class path as the test, so the child can load noned and
        // AnsweringMain; stderr is merged into out.txt.
        Process child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dnotice.url=" + address(server.getAddress().getPort(), "notice.html"), AnsweringMain.class.getName())
                .directory(work.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        // After a timeout, destroyForcibly leaves no child running; exitValue is only reached once
        // the assertion has confirmed the child ended.
        boolean ended = child.waitFor(60, TimeUnit.SECONDS);
        child.destroyForcibly();
        assertTrue(ended, "the program did not end: " + Files.readString(out));
        assertEquals(0, child.exitValue());
        return Files.readString(out);
    }

    @Test
    void updateReplacesFilesAndWritesConfig() throws Exception {
        // An existing lizard[Restore].exe is expected to be removed by the update.
        Files.writeString(work.resolve("lizard[Restore].exe"), "old");
        UnzipTest.zip(site.resolve("update.zip"), "a.txt", "top", "sub/b.txt", "inner");
        String out = run("5", address(server.getAddress().getPort(), "update.zip"));
        assertTrue(out.contains("dialog Notice:Success"), out);
        // Equal first and last index means the success dialog appeared exactly once.
        assertEquals(out.indexOf("dialog Notice:Success"), out.lastIndexOf("dialog Notice:Success"), out);
        assertEquals("top", Files.readString(work.resolve("a.txt")));
        // The archive's sub/b.txt is expected directly in work, unlike UnzipTest, where the
        // subfolder is kept.
        assertEquals("inner", Files.readString(work.resolve("b.txt")));
        assertFalse(Files.exists(work.resolve("update.zip")));
        assertFalse(Files.exists(work.resolve("lizard[Restore].exe")));
        assertEquals("2.0", Files.readString(work.resolve("version.cfg")));
        assertEquals("5", Files.readString(work.resolve("update.cfg")));
    }

    @Test
    void fileThatCannotBeReplacedShowsErrorAndResetsConfig() throws Exception {
        // A non-empty folder named a.txt stops the archive's a.txt from replacing it, forcing the
        // error path.
        Files.createDirectories(work.resolve("a.txt/kept"));
        UnzipTest.zip(site.resolve("update.zip"), "a.txt", "top", "b.txt", "fine");
        String out = run("5", address(server.getAddress().getPort(), "update.zip"));
        assertTrue(out.contains("dialog Notice:error"), out);
        assertFalse(out.contains("dialog Notice:Success"), out);
        // After the failure, both config files are expected to read 0.
        assertEquals("0", Files.readString(work.resolve("version.cfg")));
        assertEquals("0", Files.readString(work.resolve("update.cfg")));
        assertFalse(Files.exists(work.resolve("update.zip")));
    }

    @Test
    void emptyNotifyTagStillUpdates() throws Exception {
        UnzipTest.zip(site.resolve("update.zip"), "a.txt", "top");
        run("", address(server.getAddress().getPort(), "update.zip"));
        assertEquals("top", Files.readString(work.resolve("a.txt")));
        // The empty notify value is expected in update.cfg as is.
        assertEquals("", Files.readString(work.resolve("update.cfg")));
    }

    @Test
    void downloadThatCannotBeSavedEndsTheRun() throws Exception {
        // A non-empty folder at update.zip stops the download from being saved there; the run is
        // expected to end with no dialog and version.cfg unchanged.
        Files.createDirectories(work.resolve("update.zip/kept"));
        UnzipTest.zip(site.resolve("update.zip"), "a.txt", "top");
        String out = run("5", address(server.getAddress().getPort(), "update.zip"));
        assertFalse(out.contains("dialog "), out);
        assertEquals("1.0", Files.readString(work.resolve("version.cfg")));
    }

    @Test
    void linkThatDoesNotOpenChangesNothing() throws Exception {
        // Binds a loopback port and closes it, so the link points at a port expected to refuse
        // connections.
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        String out = run("5", address(closed, "update.zip"));
        assertFalse(out.contains("dialog "), out);
        assertFalse(Files.exists(work.resolve("update.zip")));
        // No update folder exists either, so nothing was unpacked.
        assertFalse(Files.exists(work.resolve("update")));
        assertEquals("1.0", Files.readString(work.resolve("version.cfg")));
        assertEquals("1", Files.readString(work.resolve("update.cfg")));
    }
}
