/*
 * Submits a score to a high-score web service on its own thread and keeps the outcome for
 * getResults. run checks the user name and password locally, builds a GET URL whose values pass
 * through encode, fetches it and splits the body into lines. The outcome is that line array, or a
 * single code: CODE_2 for rejected credentials or -1 for an I/O failure. It stays null when the
 * server answers with a status other than 200, so callers should read it only after the thread has
 * finished.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

class RemoteRequest extends Thread {
    private String userName;
    private String password;
    private String gameId;
    private String score;
    private String level;
    private int n;
    private String[] p;
    private String[] v;
    private String[] r;
    /**
     * Static, so all instances share one connection slot; fetch sets it and clears it when done.
     */
    private static HttpConnection http = null;

    public static final String HOST = "m.highscore.example";
    public static final String CODE_0 = "0";
    public static final String CODE_1 = "1";
    public static final String CODE_2 = "2";
    public static final String CODE_3 = "3";
    public static final String CODE_11 = "11";

    public RemoteRequest(String userName,
                         String password, String gameId, String score, String level, int n, String[] p, String[] v) {
        this.userName = userName;
        this.password = password;
        this.gameId = gameId;
        this.score = score;
        this.level = level;
        this.n = n;
        this.p = p;
        this.v = v;
    }


    /**
     * Turns each backslash-u escape with four hex digits into one char and copies every other byte
     * as one char, so multi-byte UTF-8 text is not combined. For the bytes a, backslash, u, 0, 0,
     * 4, 1, b, i jumps by 5 to the last digit, j covers the four digits, and the result is aAb. A
     * non-hex digit makes parseHexChar throw NumberFormatException.
     */
    private static String unescape(byte[] bytes) {
        StringBuffer buf = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; ++i) {
            if (i <= bytes.length - 6 && bytes[i] == '\\' && bytes[i + 1] == 'u') {
                i += 5;
                StringBuffer val = new StringBuffer(4);
                for (int j = i - 3; j <= i; ++j) {
                    val.append((char) bytes[j]);
                }
                buf.append(parseHexChar(val.toString()));
            } else {
                buf.append((char) bytes[i]);
            }
        }
        return buf.toString();
    }

    private static String parseHexChar(String val) {
        return String.valueOf((char) Long.parseLong(val.trim(), 16));
    }

    // a query value as UTF-8 bytes, each outside A-Z, a-z, 0-9 and -_.~ written as %XX
    private static String encode(String value) {
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            bytes = value.getBytes();
        }
        StringBuffer buf = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xFF maps negative bytes to 128..255, so both nibble indexes stay
            // within 0..15; é, UTF-8 bytes C3 A9, becomes %C3%A9 and a space becomes %20.
            char c = (char) (bytes[i] & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) != -1) {
                buf.append(c);
            } else {
                buf.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return buf.toString();
    }

    /**
     * Returns the body, one char per byte, when the status is 200 and null otherwise; an
     * IOException also sets r to the single code -1 before null is returned.
     */
    private String fetch(String url) {
        // the query holds the password, so only the address part is logged
        int query = url.indexOf('?');
        System.out.println("connecting..." + (query == -1 ? url : url.substring(0, query)));
        StringBuffer content = null;
        DataInputStream is = null;
        try {

            http = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            is = new DataInputStream(http.openDataInputStream());
            if (http.getResponseCode() == HttpConnection.HTTP_OK) {
                content = new StringBuffer();
                long len = http.getLength();
                int ind;
                if (len != -1) {
                    // With a known length, reads that many times and skips any -1 that arrives
                    // early.
                    for (int i = 0; i < len; i++) {
                        if ((ind = is.read()) != -1) {
                            content.append((char) ind);
                        }
                    }
                } else
                    // Length unknown: read until the end of the stream
                    while ((ind = is.read()) != -1) {
                        content.append((char) ind);
                    }

            }
        } catch (IOException ioe) {
            r = new String[1];
            r[0] = "-1";
        } finally {
            try {
                if (http != null) {
                    http.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException ioe2) {
            }
            http = null;
        }
        if (content != null) {
            return content.toString();
        } else {
            return null;
        }
    }

    public String[] getResults() {
        return r;
    }

    /**
     * Returns true for the empty string; only ASCII digits count.
     */
    private static boolean isNumeric(String str) {
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch < '0' || ch > '9') {
                return false;
            }
        }
        return true;
    }

    public void run() {
        // check user name and password
        if (!isValidCredentials(userName, password)) {
            r = new String[1];
            r[0] = CODE_2;
        } else {
            StringBuffer url = new StringBuffer("http://" + HOST + "/hs/add.php?u=" +
                encode(this.userName) + "&p=" + encode(this.password) + "&l=" + encode(this.level) + "&g="
                + encode(this.gameId) + "&s=" + encode(this.score));
            // n 0 sends n=0. An n equal to both array lengths sends n and the pairs p1,v1 up to
            // pn,vn, so n 2 adds p1, v1, p2 and v2. Any other n sends neither.
            if (this.n == 0) {
                url.append("&n=0");
            } else if (this.n == p.length && this.n == v.length) {
                url.append("&n=" + this.n);
                for (int i = 0; i < this.n; i++) {
                    url.append("&p" + (i + 1) + "=" + encode(this.p[i]));
                    url.append("&v" + (i + 1) + "=" + encode(this.v[i]));
                }
            }
            // r is replaced only when a body arrived; otherwise it keeps null or the -1 code that
            // fetch set.
            String[] lines = splitLines(fetch(url.toString()));
            if (lines != null) {
                r = lines;
            }
        }
    }

    /**
     * Accepts a user name of 5 to 10 characters without spaces and a password of 6 to 8 ASCII
     * digits; null arguments throw.
     */
    private static boolean isValidCredentials(String username, String password) {
        if (username.length() < 5 || username.length() > 10 || password.length() < 6 || password.length() > 8) {
            return false;
        }
        if (username.indexOf(' ') != -1) {
            return false;
        }
        if (!isNumeric(password)) {
            return false;
        }
        return true;

    }

    /**
     * Splits on newline only, so carriage returns stay at the ends of lines. The text after the
     * last newline is always added, so a, newline, b, newline gives three entries with the last
     * one empty.
     */
    private static String[] splitLines(String content) {
        if (content == null) {
            return null;
        }
        Vector segs = new Vector();
        int start = 0;
        int end = content.indexOf('\n', start);
        while (end != -1) {
            segs.addElement(content.substring(start, end));
            start = end + 1;
            end = content.indexOf('\n', start);
        }
        segs.addElement(content.substring(start, content.length()));

        String[] results = new String[segs.size()];
        for (int i = 0; i < segs.size(); i++) {
            // Only the third line is unescaped; getBytes here uses the platform default charset.
            if (i == 2) {
                results[i] = unescape(((String) segs.elementAt(i)).getBytes());
            } else {
                results[i] = (String) segs.elementAt(i);
            }
        }
        return results;
    }
}
