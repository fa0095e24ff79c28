package mirotro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each job of Ftp against an Apache FtpServer on 127.0.0.1 port 21, whose user's home is a
 * temporary folder.
 */
class FtpTest {
    /**
     * Mixes CR LF, a lone LF, a zero byte and 0xFF, so a transfer that rewrote line endings or
     * changed high bytes would fail the array comparisons.
     */
    private static final byte[] BYTES = {'a', '\r', '\n', 0x00, (byte) 0xFF, '\n', 'z'};

    /**
     * Static, so one folder lives as long as the server that serves it as the user's home.
     */
    @TempDir
    static Path home;

    @TempDir
    Path lclDir;

    private static FtpServer server;

    /**
     * Kept so a test can reach the server's active sessions and drop them.
     */
    private static Listener listener;

    private final Ftp ftp = new Ftp();

    @BeforeAll
    static void start() throws Exception {
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(21);
        listener = lf.createListener();
        sf.addListener("default", listener);
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        // Write permission is needed for put and rename to succeed.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        sf.getUserManager().save(user);
        server = sf.createServer();
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Runs after every test, even a failed one, so no open connection carries into the next test.
     */
    @AfterEach
    void close() {
        ftp.close();
    }

    private void open() {
        assertTrue(ftp.open("127.0.0.1", "user", "secret", 4096));
    }

    private String local(String name) throws IOException {
        return Files.write(lclDir.resolve(name), BYTES).toString();
    }

    @Test
    void openFailsOnWrongPasswordThenConnects() {
        assertFalse(ftp.open("127.0.0.1", "user", "wrong", 4096));
        open();
        assertNotNull(ftp.ls("/"));
    }

    @Test
    void putSendsBytesUnchanged() throws IOException {
        open();
        Files.createDirectories(home.resolve("put"));
        assertTrue(ftp.put(local("p"), "/put/p"));
        assertArrayEquals(BYTES, Files.readAllBytes(home.resolve("put/p")));
        // A put into a remote folder that does not exist must report false.
        assertFalse(ftp.put(local("p"), "/none/p"));
    }

    @Test
    void getFetchesBytesUnchanged() throws IOException {
        open();
        Files.createDirectories(home.resolve("get"));
        Files.write(home.resolve("get/g"), BYTES);
        Path lcl = lclDir.resolve("g");
        assertTrue(ftp.get("/get/g", lcl.toString()));
        assertArrayEquals(BYTES, Files.readAllBytes(lcl));
        assertFalse(ftp.get("/get/none", lcl.toString()));
    }

    @Test
    void renameStaysInOneFolder() throws IOException {
        open();
        Files.createDirectories(home.resolve("ren/sub"));
        Files.write(home.resolve("ren/r"), BYTES);
        // Moving into another folder is refused, and the file must stay where it was.
        assertFalse(ftp.rename("/ren/r", "/ren/sub/r"));
        assertTrue(Files.exists(home.resolve("ren/r")));
        assertTrue(ftp.rename("/ren/r", "/ren/s"));
        assertTrue(Files.exists(home.resolve("ren/s")));
        assertFalse(Files.exists(home.resolve("ren/r")));
    }

    @Test
    void lsListsNames() throws IOException {
        open();
        Files.createDirectories(home.resolve("ls"));
        Files.write(home.resolve("ls/x"), BYTES);
        Files.write(home.resolve("ls/y"), BYTES);
        String[] names = ftp.ls("/ls");
        // Sorted because the server's listing order is not fixed.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"x", "y"}, names);
    }

    @Test
    void closeEndsEveryJob() throws IOException {
        open();
        Files.write(home.resolve("c"), BYTES);
        String lcl = local("c");
        assertTrue(ftp.close());
        assertFalse(ftp.put(lcl, "/c2"));
        assertFalse(ftp.get("/c", lcl));
        assertFalse(ftp.rename("/c", "/d"));
        // After close, ls gives an empty array rather than null.
        assertEquals(0, ftp.ls("/").length);
        assertTrue(ftp.close());
    }

    @Test
    void closeDisconnectsWhenServerDroppedSession() throws IOException {
        open();
        // Closes the server side of each session, so Ftp still believes it is connected.
        for (FtpIoSession s : listener.getActiveSessions()) {
            s.closeNow().awaitUninterruptibly();
        }
        assertFalse(ftp.close());
        open();
        assertTrue(ftp.put(local("d"), "/d"));
    }

    @Test
    void relativePathResolvesAgainstParentOfPreviousFolder() throws IOException {
        open();
        Files.createDirectories(home.resolve("a/b"));
        Files.createDirectories(home.resolve("a/c"));
        assertTrue(ftp.put(local("x"), "/a/b/x"));
        // The previous folder was /a/b, whose parent is /a, so c/x resolves to /a/c/x.
        assertTrue(ftp.put(local("x"), "c/x"));
        assertTrue(Files.exists(home.resolve("a/c/x")));
    }
}
