// Stand-in for YouTube's upload service (ClientLogin sign-in, the upload API and playback), served under /youtube/.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * POST /youtube/accounts/ClientLogin (Email, Passwd) answers "SID=..\nLSID=..\nAuth=<token>\n";
 * POST /youtube/upload (headers "Authorization: GoogleLogin auth=<token>" and "X-GData-Key: key=..",
 * multipart title, description, category, keywords and the file part "video") answers 201 with the video's Atom entry
 * (id, uploader, title, description, category, keywords); GET /youtube/feeds/api/videos/<id> answers that entry again;
 * GET /youtube/videos/<id> serves the uploaded file.
 */
final class YoutubeStandIn implements HttpHandler {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";

    private final SecureRandom random = new SecureRandom();
    /** Auth token → the Email signed in with. */
    private final Map<String, String> auths = new HashMap<>();
    private final Map<String, Server.Part> videos = new HashMap<>();
    private final Map<String, String> entries = new HashMap<>();

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("POST") && path.equals("/youtube/accounts/ClientLogin"))
                clientLogin(ex);
            else if (method.equals("POST") && path.equals("/youtube/upload"))
                upload(ex);
            else if (method.equals("GET") && path.startsWith("/youtube/videos/") && videos.containsKey(path.substring(16)))
                play(ex, videos.get(path.substring(16)));
            else if (method.equals("GET") && path.startsWith("/youtube/feeds/api/videos/") && entries.containsKey(path.substring(26)))
                atom(ex, 200, entries.get(path.substring(26)));
            else
                text(ex, 404, "Not found\n");
        } finally {
            ex.close();
        }
    }

    private void clientLogin(HttpExchange ex) throws IOException {
        Server.Form form = Server.readForm(ex);
        String email = form.fields.get("Email");
        String password = form.fields.get("Passwd");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            text(ex, 403, "Error=BadAuthentication\n");
            return;
        }
        // Any non-empty Email and Passwd sign in here, and the password is never checked, unlike
        // Google's ClientLogin, which answers Error=BadAuthentication for wrong credentials.
        String auth = mint(40);
        auths.put(auth, email);
        text(ex, 200, "SID=" + mint(40) + "\nLSID=" + mint(40) + "\nAuth=" + auth + "\n");
    }

    private void upload(HttpExchange ex) throws IOException {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        String key = ex.getRequestHeaders().getFirst("X-GData-Key");
        String prefix = "GoogleLogin auth=";
        // Any token minted by clientLogin and any non-empty developer key pass, and the key's
        // value is never checked, unlike YouTube's upload API, which refuses an unknown developer
        // key.
        if (authorization == null || !authorization.startsWith(prefix) || !auths.containsKey(authorization.substring(prefix.length()).trim())
                || key == null || !key.startsWith("key=") || key.length() == 4) {
            text(ex, 401, "Unauthorized\n");
            return;
        }
        Server.Form form = Server.readForm(ex);
        Server.Part video = form.files.get("video");
        String title = form.fields.get("title");
        if (video == null || video.bytes.length == 0 || title == null || title.isEmpty()) {
            text(ex, 400, "Missing title or video\n");
            return;
        }
        String id = mint(11);
        videos.put(id, video);
        String xml = "<?xml version='1.0' encoding='UTF-8'?><entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
                + "<id>tag:youtube.com,2008:video:" + id + "</id><author><name>"
                + escape(auths.get(authorization.substring(prefix.length()).trim())) + "</name></author><title>" + escape(title)
                + "</title><media:group><media:title>" + escape(title) + "</media:title><media:description>"
                + escape(form.fields.getOrDefault("description", "")) + "</media:description><media:category>"
                + escape(form.fields.getOrDefault("category", "")) + "</media:category><media:keywords>"
                + escape(form.fields.getOrDefault("keywords", "")) + "</media:keywords></media:group></entry>";
        entries.put(id, xml);
        atom(ex, 201, xml);
    }

    private void atom(HttpExchange ex, int status, String xml) throws IOException {
        Server.send(ex, status, "application/atom+xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private void play(HttpExchange ex, Server.Part video) throws IOException {
        Server.send(ex, 200, video.contentType == null ? "application/octet-stream" : video.contentType, video.bytes);
    }

    private void text(HttpExchange ex, int status, String body) throws IOException {
        Server.send(ex, status, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private String mint(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        return sb.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
