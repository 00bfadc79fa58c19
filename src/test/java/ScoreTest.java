/*
 * Tests score submission against a local HTTP server program started as a child process on a free
 * port. The JVM's HTTP proxy settings point at that server, so every plain HTTP request the code
 * makes reaches it whatever host its URL names. submit plays a game to game over, opens the form
 * with key 1, and send fills in and sends the form, then waits for the reply. Other tests call
 * RemoteRequest and ScoreSubmitter directly, including with the proxy pointed at a port where
 * nothing listens.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreTest {
    static Process server;
    static String port;

    /**
     * Binding port 0 lets the system choose a port; the socket is closed on return so the server
     * can take that port.
     */
    static String freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return String.valueOf(socket.getLocalPort());
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        port = freePort();
        // Launches the server from its single source file with the running JVM's own java command.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/HighScoreServer.java", port).inheritIO().start();
        // Waits until a connection succeeds, so no test runs before the server is listening.
        GameTest.await(() -> {
            try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        GameTest.host();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    // game over with this score, 1, then the form
    static FortressCanvas submit(String user, String password, int score) throws Exception {
        // Key 1 on the game-over screen opens the score form.
        FortressCanvas canvas = GameTest.newGame();
        canvas.score = score;
        canvas.gameFlow.state = GameThread.STATE_GAME_OVER;
        GameTest.press(canvas, 49, 1);
        return send(canvas, user, password);
    }

    static FortressCanvas send(FortressCanvas canvas, String user, String password) throws Exception {
        Display display = Display.getDisplay(GameTest.midlet);
        GameTest.await(() -> display.getCurrent() instanceof Form);
        Form form = (Form) display.getCurrent();
        ((TextField) form.get(0)).setString(user);
        ((TextField) form.get(1)).setString(password);
        // Calls the command handler directly instead of pressing the command on the form.
        canvas.commandAction(new Command("OK", Command.OK, 1), form);
        GameTest.await(() -> canvas.gameFlow.state == GameThread.STATE_SCORE_ACCEPTED
            || canvas.gameFlow.state == GameThread.STATE_SCORE_REFUSED);
        return canvas;
    }

    @Test
    public void twoScoresUnderOneNameAreEachRanked() throws Exception {
        FortressCanvas canvas = submit("alice", "123456", 1000);
        // State 19 is accepted; key 2 then goes to state 1, a new game, and a lower score under
        // the same name ranks second.
        assertEquals(19, canvas.gameFlow.state);
        assertEquals("Rank 1\nWell done alice, level 1", canvas.scoreMsg);
        GameTest.press(canvas, 50, 1);
        assertEquals(1, canvas.gameFlow.state);
        canvas = submit("alice", "123456", 900);
        assertTrue(canvas.scoreMsg, canvas.scoreMsg.startsWith("Rank 2\n"));
    }

    @Test
    public void aShortUserNameIsRefusedThenCorrected() throws Exception {
        FortressCanvas canvas = submit("dave", "123456", 10);
        // A 4-character name is refused with state 22; key 1 reopens the form, in state 20, and a
        // 5-character name is then accepted.
        assertEquals(22, canvas.gameFlow.state);
        assertTrue(canvas.scoreMsg.contains("5-10"));
        GameTest.press(canvas, 49, 1);
        assertEquals(20, canvas.gameFlow.state);
        send(canvas, "david", "123456");
        assertEquals(19, canvas.gameFlow.state);
    }

    @Test
    public void aWrongPasswordAndNoServerAreRefused() throws Exception {
        assertEquals(19, submit("erin1", "111111", 10).gameFlow.state);
        FortressCanvas canvas = submit("erin1", "222222", 10);
        assertEquals(22, canvas.gameFlow.state);
        assertTrue(canvas.scoreMsg.contains("wrong password"));
        // Pointing the proxy at a free port where nothing listens makes the connection fail; the
        // finally block restores the proxy for the other tests.
        System.setProperty("http.proxyPort", freePort());
        try {
            canvas = submit("erin1", "111111", 10);
            assertEquals("Server not reachable", canvas.scoreMsg);
            assertArrayEquals(new String[] {"-1"}, request("erin1", "111111"));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void scoreSubmitterGetsItsPlaceOrAnError() throws Exception {
        // Each submission is answered with a place that rises by one, "ERROR!" when no server
        // answers, and the body of a reply that carries no length.
        ScoreSubmitter submitter = new ScoreSubmitter();
        submitter.submitScore("g=fortress&s=10");
        int place = Integer.parseInt(submitter.getResult());
        submitter.submitScore("g=fortress&s=20");
        assertEquals(String.valueOf(place + 1), submitter.getResult());
        System.setProperty("http.proxyPort", freePort());
        try {
            submitter.submitScore("g=fortress&s=30");
            assertEquals("ERROR!", submitter.getResult());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // an answer sent in chunks, with no length given
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", exchange -> {
            // A length of 0 makes the server send the body in chunks with no length header.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("7".getBytes());
            }
        });
        chunked.start();
        System.setProperty("http.proxyPort", String.valueOf(chunked.getAddress().getPort()));
        try {
            submitter.submitScore("g=fortress&s=40");
            assertEquals("7", submitter.getResult());
        } finally {
            System.setProperty("http.proxyPort", port);
            chunked.stop(0);
        }
    }

    static String[] request(String user, String password) {
        RemoteRequest request = new RemoteRequest(user, password, "rules", "5", "1", 0, null, null);
        // run is called on the test's own thread, so the results are ready when it returns.
        request.run();
        return request.getResults();
    }

    @Test
    public void remoteRequestRefusesBadCredentialsItself() {
        // Each pair breaks one rule: a name shorter than 5 or longer than 10 characters, a name
        // with a space, or a password that is not 6 to 8 digits.
        String[][] refused = {{"abcd", "123456"}, {"abcdefghijk", "123456"}, {"ab cde", "123456"},
            {"abcde", "12345"}, {"abcde", "123456789"}, {"abcde", "12345a"}};
        for (String[] credentials : refused) {
            assertArrayEquals(credentials[0], new String[] {RemoteRequest.CODE_2},
                request(credentials[0], credentials[1]));
        }
        // Names of exactly 10 characters and passwords of exactly 8 digits are still accepted.
        assertEquals(RemoteRequest.CODE_0, request("abcdefghij", "12345678")[0]);
    }

    @Test
    public void remoteRequestSplitsTheAnswerAndUnescapesItsMessage() {
        // A non-ASCII character and the characters +, & and = must survive the trip in the query
        // and come back intact in the message.
        assertArrayEquals(new String[] {"0", "1", "Well done Zo\u00eb12, level 1"}, request("Zo\u00eb12", "123456"));
        assertEquals("Well done a+b&c=d, level 1", request("a+b&c=d", "123456")[2]);
    }
}
