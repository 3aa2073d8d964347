package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Facebook's Graph server: JSON objects by id, and lists of ids under "id/edge" paths
 * (friends, feed, scores), that Requests are answered from; "me" is the signed-in user. The users,
 * their friends and who signs in are data that a run or test puts in. GET answers an object, an
 * edge's list or several objects by "ids"; POST to an edge stores under a new id; DELETE removes;
 * an unknown path, or no open session, is an error.
 */
public final class InMemoryGraph {
    private static final Map<String, JSONObject> objects = new HashMap<String, JSONObject>();
    private static final Map<String, List<String>> edges = new HashMap<String, List<String>>();
    private static String me = null;
    private static long lastId = 1000000;

    public static synchronized void clear() {
        objects.clear();
        edges.clear();
        me = null;
    }

    /** Puts an object under its "id". */
    public static synchronized void put(JSONObject object) {
        objects.put(object.optString("id"), object);
    }

    /** Adds an object's id to an edge, such as "100/friends". */
    public static synchronized void link(String edge, String id) {
        if (!edges.containsKey(edge)) {
            edges.put(edge, new ArrayList<String>());
        }
        edges.get(edge).add(id);
    }

    /** The user who signs in at the login screen. */
    public static synchronized void signIn(String userId) {
        me = userId;
    }

    public static synchronized JSONObject get(String id) {
        return objects.get(id);
    }

    static synchronized Response answer(Session session, String graphPath, Bundle parameters, HttpMethod method) {
        try {
            checkSession(session);
            String path = graphPath.equals("me") || graphPath.startsWith("me/") ? me + graphPath.substring(2) : graphPath;
            JSONObject result;
            if (method == HttpMethod.POST) {
                result = post(path, parameters);
            } else if (method == HttpMethod.DELETE) {
                result = objects.remove(path) == null ? null : new JSONObject().put("success", true);
            } else {
                result = get(path, parameters);
            }
            if (result == null) {
                return new Response(null, new FacebookRequestError("Unknown path: " + graphPath));
            }
            return new Response(new Node(new JSONObject(result.toString())), null);
        } catch (Exception e) {
            return new Response(null, new FacebookRequestError(e.getMessage()));
        }
    }

    private static void checkSession(Session session) {
        if (session == null || !session.isOpened()) {
            throw new FacebookException("An active access token must be used");
        }
    }

    private static String owner(String path) {
        int slash = path.indexOf('/');
        return slash > 0 && objects.containsKey(path.substring(0, slash)) ? path.substring(0, slash) : null;
    }

    private static JSONObject get(String path, Bundle parameters) throws JSONException {
        String ids = parameters.getString("ids");
        if (path.isEmpty() && ids != null) {
            JSONObject result = new JSONObject();
            for (String id : ids.split(",")) {
                if (!objects.containsKey(id.trim())) {
                    return null;
                }
                result.put(id.trim(), objects.get(id.trim()));
            }
            return result;
        }
        if (owner(path) != null) {
            // An edge comes whole in "data" with no "paging" object, unlike the Graph API, which
            // pages long lists.
            JSONArray data = new JSONArray();
            for (String id : list(path)) {
                data.put(objects.get(id));
            }
            return new JSONObject().put("data", data);
        }
        return objects.get(path);
    }

    private static List<String> list(String edge) {
        return edges.containsKey(edge) ? edges.get(edge) : new ArrayList<String>();
    }

    private static JSONObject post(String path, Bundle parameters) throws JSONException {
        String owner = owner(path);
        if (owner == null) {
            return null;
        }
        String id = owner + "_" + (++lastId);
        put(toJSON(parameters).put("id", id).put("from", owner));
        link(path, id);
        return new JSONObject().put("id", id);
    }

    /** An app request from the signed-in user: one object for the request and one for each recipient. */
    public static synchronized Bundle sendAppRequest(Session session, Bundle params) throws JSONException {
        checkSession(session);
        String requestId = String.valueOf(++lastId);
        JSONObject request = toJSON(params).put("id", requestId).put("from", me);
        put(request);
        List<String> recipients = new ArrayList<String>(list(me + "/friends"));
        if (params.getString("to") != null) {
            recipients.clear();
            for (String to : params.getString("to").split(",")) {
                recipients.add(to.trim());
            }
        }
        Bundle values = new Bundle();
        values.putString("request", requestId);
        for (int i = 0; i < recipients.size(); i++) {
            objects.put(requestId + "_" + recipients.get(i), new JSONObject(request.toString()).put("to", recipients.get(i)));
            values.putString("to[" + i + "]", recipients.get(i));
        }
        return values;
    }

    private static JSONObject toJSON(Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            json.put(key, bundle.get(key));
        }
        return json;
    }

    static final class Node implements GraphUser {
        private final JSONObject json;

        Node(JSONObject json) {
            this.json = json;
        }

        public JSONObject getInnerJSONObject() {
            return json;
        }

        public Object getProperty(String propertyName) {
            return json.opt(propertyName);
        }

        public String getId() {
            return json.optString("id", null);
        }
    }
}
