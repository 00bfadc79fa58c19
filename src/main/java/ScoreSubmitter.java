/*
 * Sends a score in one blocking HTTP request. submitScore appends the caller's id text to a fixed
 * URL, reads the whole response body and stores it, or ERROR! after any exception, where getResult
 * returns it. Each call replaces result, and getResult returns null until the first call finishes.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ScoreSubmitter {
    String result = null;
    String url = "http://www.highscore.example/gamescore/addscore.asp?";

    public String getResult() {
        return result;
    }

    /**
     * The id is appended without encoding, so the caller must pass a ready-made query string.
     */
    public void submitScore(String id) {
        String submitURL = url + id;
        HttpConnection httpConn = null;
        DataInputStream iStrm = null;

        StringBuffer decodedString = new StringBuffer();

        try {
            // Open the connection and read the server's response.
            httpConn = (HttpConnection) Connector.open(submitURL,
                Connector.READ_WRITE);
            iStrm = new DataInputStream(httpConn.openDataInputStream());

            long len = httpConn.getLength();
            // With a known length, reads that many times; if the stream ends early, the inner loop
            // keeps reading until -1, and the outer loop then finishes its count.
            if (len != -1) {
                for (int i = 0; i < len; i++) {
                    int ind;
                    if (((ind = iStrm.read()) == -1)) {
                        while ((ind = iStrm.read()) != -1) {
                            // Loop until -1 is encountered
                            decodedString.append((char) ind);
                        }
                    } else {
                        decodedString.append((char) ind);
                    }
                }

            } else {
                // Length unknown: read until the end of the stream
                int ind;
                while ((ind = iStrm.read()) != -1) {
                    decodedString.append((char) ind);
                }
            }
            iStrm.close();


        } catch (Exception ex) {
            // Report the failure as the result.
            decodedString = new StringBuffer("ERROR!");
        } finally {
            // Close the connection and the stream.
            try {
                if (httpConn != null) {
                    httpConn.close();
                }
            } catch (Exception e) {
            }
            try {
                if (iStrm != null) {
                    iStrm.close();
                }
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
        // Holds the body as one char per byte, or ERROR! after an exception even if part of the
        // body had already been read.
        result = decodedString.toString();
    }

}
