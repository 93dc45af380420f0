// Stand-in for the app server's photos and videos calls (albums, items, like, delete, upload), alike for both.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** The calls of "photos" or "videos"; items live in the table of that name, albums in "albums" by kind. */
final class MediaCalls {

    private final String kind;
    /** "photo" or "video", the prefix of the item fields; cap is "Photo" or "Video", as in the call names. */
    private final String one;
    private final String cap;

    MediaCalls(String kind) {
        this.kind = kind;
        this.one = kind.substring(0, kind.length() - 1);
        this.cap = Character.toUpperCase(one.charAt(0)) + one.substring(1);
    }

    void register(Map<String, Server.Call> calls) {
        calls.put(kind + "/getAlbums" + cap + "s", this::albums);
        calls.put(kind + "/getSubAlbums" + cap + "s", this::subAlbums);
        calls.put(kind + "/getLast" + cap + "sUploaded", this::last);
        calls.put(kind + "/get" + cap + "sAlbum", this::album);
        calls.put(kind + "/get" + cap, r -> view(r, item(r)));
        calls.put(kind + "/like" + cap, this::like);
        calls.put(kind + "/delete" + cap, this::delete);
        calls.put(kind + "/upload" + cap, this::upload);
    }

    private String idKey() {
        return one + "_id";
    }

    private JSONObject item(Server.Request r) throws Server.Fail {
        return r.store.need(kind, idKey(), r.need(idKey()));
    }

    private JSONObject albumOf(Server.Request r) throws Server.Fail {
        JSONObject a = r.store.need("albums", "album_id", r.need("album_id"));
        if (!kind.equals(a.optString("kind")))
            throw new Server.Fail(404, "Unknown album_id");
        return a;
    }

    private List<JSONObject> albumsOf(Store store, String site, String parentId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject a : store.where("albums", "site_id", site))
            if (kind.equals(a.optString("kind")) && Objects.equals(parentId, Store.text(a, "parent_id")))
                found.add(a);
        return found;
    }

    /** The items of the album and of its sub-albums. */
    private List<JSONObject> itemsIn(Store store, JSONObject album) {
        List<JSONObject> items = new ArrayList<>(store.where(kind, "album_id", album.optString("album_id")));
        for (JSONObject sub : albumsOf(store, album.optString("site_id"), album.optString("album_id")))
            items.addAll(itemsIn(store, sub));
        return Store.newestFirst(items, idKey());
    }

    private JSONObject albumView(Store store, JSONObject a) {
        return Server.obj("album_id", a.optString("album_id"), "album_name", a.optString("album_name"),
                "album_count_pic", itemsIn(store, a).size());
    }

    private JSONObject list(Store store, List<JSONObject> albums) {
        JSONArray collection = new JSONArray();
        for (JSONObject a : albums)
            collection.put(albumView(store, a));
        return Server.obj("records", albums.size(), "collection", collection);
    }

    private Object albums(Server.Request r) throws Exception {
        return list(r.store, albumsOf(r.store, r.site(), null));
    }

    /** The sub-albums; with include_parent=1 the album itself comes first. */
    private Object subAlbums(Server.Request r) throws Exception {
        JSONObject album = albumOf(r);
        List<JSONObject> albums = albumsOf(r.store, album.optString("site_id"), album.optString("album_id"));
        if ("1".equals(r.opt("include_parent")))
            albums.add(0, album);
        return list(r.store, albums);
    }

    /** The site's newest items (num_photos of them, default 20); records counts them all. */
    private Object last(Server.Request r) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject a : albumsOf(r.store, r.site(), null))
            items.addAll(itemsIn(r.store, a));
        items = Store.newestFirst(items, idKey());
        int max = r.number("num_photos", 20);
        JSONArray collection = new JSONArray();
        for (int i = 0; i < items.size() && i < max; i++)
            collection.put(view(r, items.get(i)));
        return Server.obj("records", items.size(), "collection", collection);
    }

    /** A page of the album's items, its sub-albums' included, as album_count_pic counts them. */
    private Object album(Server.Request r) throws Exception {
        JSONObject album = albumOf(r);
        JSONObject page = Store.page(itemsIn(r.store, album), r.page(), it -> view(r, it));
        page.put("album_name", album.optString("album_name"));
        return page;
    }

    private JSONObject view(Server.Request r, JSONObject it) {
        Store store = r.store;
        String id = it.optString(idKey());
        String link = kind.equals("photos") ? "photo_original" : "video_url";
        return Server.obj(idKey(), id, link, store.url(Store.text(it, link)), "thumbnail", store.url(Store.text(it, "thumbnail")),
                one + "_title", it.optString(one + "_title"), one + "_num_votes", it.optInt(one + "_num_votes"),
                one + "_num_comments", CommentCalls.count(store, kind, id),
                one + "_num_subcomments", CommentCalls.replies(store, kind, id),
                one + "_author_name", store.userName(it.optString("user_id")), one + "_date", it.optString(one + "_date"),
                "is_voted", Store.hasVoter(it, r.userId()));
    }

    /** data true when the like counts, false when the user already liked the item. */
    private Object like(Server.Request r) throws Exception {
        JSONObject user = r.user();
        JSONObject it = item(r);
        if (!Store.addVoter(it, user.optString("user_id")))
            return false;
        it.put(one + "_num_votes", it.optInt(one + "_num_votes") + 1);
        return true;
    }

    private Object delete(Server.Request r) throws Exception {
        JSONObject user = r.user();
        JSONObject it = item(r);
        if (!user.optString("user_id").equals(it.optString("user_id")))
            throw new Server.Fail(403, "Not the author");
        r.store.rows(kind).remove(it);
        r.store.rows("comments").removeIf(c -> kind.equals(c.optString("section")) && it.optString(idKey()).equals(c.optString("item_id")));
        return new JSONObject();
    }

    /** uploadPhoto keeps the "image" part and serves it; uploadVideo links the YouTube stand-in's video. */
    private Object upload(Server.Request r) throws Exception {
        JSONObject user = r.user();
        JSONObject album = albumOf(r);
        JSONObject it = Server.obj("album_id", album.optString("album_id"), "user_id", user.optString("user_id"),
                one + "_title", r.need("title"), one + "_num_votes", 0, one + "_date", Store.now(), "voters", new JSONArray());
        if (kind.equals("photos")) {
            byte[] image = r.file("image").bytes;
            String name = "upload-" + r.store.newId() + ".jpg";
            r.store.uploads.put(name, image);
            it.put("thumbnail", "images/" + name).put("photo_original", "images/" + name);
        } else {
            String link = r.need("link");
            if (!link.matches("[A-Za-z0-9_-]+"))
                throw new Server.Fail(400, "Invalid link");
            it.put("thumbnail", "images/video-upload.png").put("video_url", "youtube/videos/" + link);
        }
        it.put(idKey(), r.store.newId());
        r.store.rows(kind).add(it);
        return Server.obj(idKey(), it.getString(idKey()));
    }
}
