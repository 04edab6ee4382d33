/*
 * Downloads one URL with HTTP GET on a background thread into a byte array. start stores the URL
 * in static fields, zeroes the counters and runs a new thread. run reads byte by byte, counting in
 * bytesRead, and sets data only after reading ends. All state is static, so every download
 * shares it, and a failure prints a stack trace and clears data.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Downloader implements Runnable {
    static byte[] data;
    static int bytesRead;
    static String url;
    static long contentLength;
    static Thread thread;
    static Downloader instance = null;

    public final void run() {
        HttpConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpConnection) Connector.open(url,
                    Connector.READ_WRITE, true);
            connection.setRequestMethod(HttpConnection.GET);
            inputStream = connection.openInputStream();
            contentLength = connection.getLength();

            // A length of -1 (unknown) or one above int range becomes -1, meaning read to end of
            // stream; a declared 500 stops the loop after 500 bytes.
            int expected = (contentLength >= 0 && contentLength <= Integer.MAX_VALUE)
                    ? (int) contentLength : -1;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            bytesRead = 0;
            int b;
            while ((expected < 0 || bytesRead < expected)
                    && (b = inputStream.read()) != -1) {
                buffer.write(b);
                bytesRead++;
            }

            data = buffer.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
            data = null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    final void start(String route) {
        url = route;
        bytesRead = 0;
        contentLength = 0;
        thread = new Thread(this);
        thread.start();
    }
}
