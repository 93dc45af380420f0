/*
 * Uploads one video: uploadVideo first calls login() for a ClientLogin Auth value, then streams a
 * multipart/form-data POST made of text parts from writeField and a final part holding the raw
 * video bytes, and finally parses the first id in the answer into a Video. Both requests go to
 * URLs built from getBaseURLString, so changing the system property between calls redirects them.
 * No connection outlives a call: each upload signs in again, and both connections are disconnected
 * in finally blocks.
 */
package com.galmebex.android.google;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The app's YouTube client: signs in with ClientLogin and uploads one video as multipart/form-data.
 * The base URL is the system property "galmebex.youtube.url".
 */
public class YoutubeService {

    /**
     * Holds only the id read from the upload answer; its constructor is package-private, so code
     * outside this package obtains one only through uploadVideo.
     */
    public static class Video {

        private String id;

        Video(String id) {
            this.id = id;
        }

        /**
         * The entry's id, "tag:youtube.com,2008:video:VIDEOID".
         */
        public String getId() {
            return id;
        }
    }

    /**
     * Line ending for every boundary, header and part end in the multipart body.
     */
    private static final String CRLF = "\r\n";

    private String devKey;
    private String appName;
    private String username;
    private String password;

    public YoutubeService(String devKey, String appName, String username, String password) {
        this.devKey = devKey;
        this.appName = appName;
        this.username = username;
        this.password = password;
    }

    /**
     * Read on every call, so a property set after construction still takes effect; the default
     * applies only while the property is unset.
     */
    private static String getBaseURLString() {
        return System.getProperty("galmebex.youtube.url", "http://127.0.0.1:8480/youtube/");
    }

    public Video uploadVideo(InputStream in, String fileName, String title, String description,
            String category, String[] keywords) throws Exception {
        // Signing in comes first, so a failed login throws before the upload connection is opened.
        String auth = login();
        // The boundary is the current time in hex; for example, 255 ms would give "ff".
        String boundary = Long.toHexString(System.currentTimeMillis());
        HttpURLConnection connection = (HttpURLConnection) new URL(getBaseURLString() + "upload")
                .openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Chunked mode sends the body in 8192-byte chunks, so the video length need not be
            // known in advance.
            connection.setChunkedStreamingMode(8192);
            // Headers must be set before getOutputStream below, because the connection accepts no
            // header changes once it is connected.
            connection.setRequestProperty("Authorization", "GoogleLogin auth=" + auth);
            connection.setRequestProperty("X-GData-Key", "key=" + devKey);
            connection.setRequestProperty("Slug", fileName);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Keywords become one comma-separated field: {"a","b"} gives "a,b", and a null array
            // gives an empty field.
            StringBuilder joined = new StringBuilder();
            if (keywords != null) {
                for (String keyword : keywords) {
                    if (joined.length() > 0)
                        joined.append(',');
                    joined.append(keyword);
                }
            }
            OutputStream output = connection.getOutputStream();
            try {
                // The text parts go first and the file part last, each opened by "--" plus the
                // boundary.
                writeField(output, boundary, "title", title);
                writeField(output, boundary, "description", description);
                writeField(output, boundary, "category", category);
                writeField(output, boundary, "keywords", joined.toString());
                // The file part's headers end with a blank line (two CRLFs), and the raw bytes
                // follow without any encoding.
                write(output, "--" + boundary + CRLF
                        + "Content-Disposition: form-data; name=\"video\"; filename=\"" + fileName + "\"" + CRLF
                        + "Content-Type: application/octet-stream" + CRLF
                        + "Content-Transfer-Encoding: binary" + CRLF + CRLF);
                byte[] buffer = new byte[8192];
                int read;
                // Copies until read returns -1, writing only the count actually read so that a
                // short last read adds no stale bytes; the caller's stream is left open.
                while ((read = in.read(buffer)) != -1)
                    output.write(buffer, 0, read);
                // The CRLF ends the binary part, and the trailing "--" marks the closing boundary.
                write(output, CRLF + "--" + boundary + "--" + CRLF);
            } finally {
                // Closing the output ends the chunked body, and only after that can the status be
                // read.
                output.close();
            }
            // Any status outside 2xx throws before the body is read, so readId only ever parses a
            // success answer.
            checkStatus(connection);
            InputStream input = connection.getInputStream();
            try {
                return new Video(readId(input));
            } finally {
                input.close();
            }
        } finally {
            // Runs even when a write, the status check or the parse throws.
            connection.disconnect();
        }
    }

    /**
     * ClientLogin: answers the "Auth" value of the key=value lines.
     */
    private String login() throws IOException {
        // Each value is URL-encoded as UTF-8, so characters such as & or = in the password cannot
        // split the form fields.
        String body = "Email=" + URLEncoder.encode(username, "UTF-8")
                + "&Passwd=" + URLEncoder.encode(password, "UTF-8")
                + "&service=youtube"
                + "&source=" + URLEncoder.encode(appName, "UTF-8");
        byte[] bytes = body.getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(getBaseURLString()
                + "accounts/ClientLogin").openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Fixed-length mode declares exactly this byte count as Content-Length, and the body
            // is written in one piece below.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream output = connection.getOutputStream();
            try {
                output.write(bytes);
            } finally {
                output.close();
            }
            // Unlike the upload, this accepts only exactly 200 as success.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("ClientLogin failed: HTTP " + connection.getResponseCode());
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The answer is read as key=value lines, and the first line that starts with
                    // Auth= wins; substring(5) drops those five characters, so "Auth=abc " gives
                    // "abc".
                    if (line.startsWith("Auth="))
                        return line.substring(5).trim();
                }
            } finally {
                reader.close();
            }
            // Reached when the answer ends without any Auth line.
            throw new IOException("ClientLogin answered no Auth");
        } finally {
            connection.disconnect();
        }
    }

    private static void checkStatus(HttpURLConnection connection) throws IOException {
        // Accepts the whole 2xx range: 201 passes, while 302 or 400 throws.
        int code = connection.getResponseCode();
        if (code < 200 || code > 299)
            throw new IOException("Upload failed: HTTP " + code);
    }

    private static void writeField(OutputStream output, String boundary, String name, String value)
            throws IOException {
        // A null value writes an empty part rather than the text "null", so the field is still
        // sent.
        write(output, "--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF
                + (value == null ? "" : value) + CRLF);
    }

    private static void write(OutputStream output, String text) throws IOException {
        // Every text part is encoded as UTF-8, the same charset login uses for its form body.
        output.write(text.getBytes("UTF-8"));
    }

    /**
     * The text of the Atom entry's first <id> element.
     */
    private static String readId(InputStream input) throws Exception {
        // Events are scanned in document order, and the first start tag named id, at any depth,
        // ends the scan; nextText returns its text, which is then trimmed.
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(input, "UTF-8");
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && "id".equals(parser.getName()))
                return parser.nextText().trim();
        }
        // Reached when the document ends without any id tag.
        throw new IOException("Upload answer has no id");
    }
}
