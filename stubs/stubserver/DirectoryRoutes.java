/*
 * Stand-in for the XSI server's directory, which cannot be had: "directory?id=" answers the entry of the data
 * file's "directory" list whose userId is the id sent (a person, or a room with its bridge number), and 404
 * for an id the directory does not hold.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DirectoryRoutes {

    private DirectoryRoutes() {
    }

    public static void register(StubServer stub) {
        stub.route("/directory", request -> {
            String id = request.query("id");
            JSONArray entries = stub.data().getJSONArray("directory");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                if (entry.getString("userId").equals(id)) {
                    request.json(200, entry);
                    return;
                }
            }
            request.json(404, new JSONObject().put("error", "not in the directory: " + id));
        });
    }
}
