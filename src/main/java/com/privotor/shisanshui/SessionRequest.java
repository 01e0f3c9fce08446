package com.privotor.shisanshui;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

final class SessionRequest {
    final String id;
    final String action;
    final SessionRecord record;

    private SessionRequest(String id, String action, SessionRecord record) {
        this.id = id;
        this.action = action;
        this.record = record;
    }

    /**
     * Input is capped at 8192 chars; save also requires a record, and unknown keys at each checked
     * level are rejected.
     */
    static SessionRequest parse(String raw) throws Exception {
        if (raw == null || raw.length() > 8192) throw new IllegalArgumentException("invalid");
        JSONObject request = new JSONObject(raw);
        String id = string(request, "id");
        if (!id.matches("[A-Za-z0-9:_.-]{1,96}")) throw new IllegalArgumentException("invalid");
        String action = string(request, "action");
        if (!action.equals("read") && !action.equals("save") && !action.equals("clear")) {
            throw new IllegalArgumentException("invalid");
        }
        // read and clear may carry only id and action; a record on them is rejected.
        onlyKeys(request, action.equals("save") ? "id,action,record" : "id,action");
        SessionRecord record = null;
        if (action.equals("save")) {
            JSONObject full = request.getJSONObject("record");
            onlyKeys(full, "version,refreshToken,user,lastRoomCode");
            // Must parse as the integer 1; a string "1" fails.
            Object version = full.get("version");
            if (!(version instanceof Integer) || (Integer) version != 1) {
                throw new IllegalArgumentException("invalid");
            }
            JSONObject user = full.getJSONObject("user");
            onlyKeys(user, "id,nickname");
            record = new SessionRecord(1, string(full, "refreshToken"), string(user, "id"),
                string(user, "nickname"), full.has("lastRoomCode") ? string(full, "lastRoomCode") : null);
        }
        return new SessionRequest(id, action, record);
    }

    /**
     * Id for error replies; never throws, falling back to "invalid" for any unusable input.
     */
    static String errorId(String raw) {
        try {
            if (raw == null || raw.length() > 8192) return "invalid";
            String id = string(new JSONObject(raw), "id");
            return id.matches("[A-Za-z0-9:_.-]{1,96}") ? id : "invalid";
        } catch (Exception cause) {
            return "invalid";
        }
    }

    static JSONObject toJson(SessionRecord record) throws Exception {
        JSONObject user = new JSONObject()
            .put("id", record.userId)
            .put("nickname", record.nickname);
        JSONObject full = new JSONObject()
            .put("version", 1)
            .put("refreshToken", record.refreshToken)
            .put("user", user);
        if (record.lastRoomCode != null) full.put("lastRoomCode", record.lastRoomCode);
        return full;
    }

    /**
     * A missing key throws from get; non-string values such as numbers are rejected without
     * coercion.
     */
    private static String string(JSONObject target, String key) throws Exception {
        Object value = target.get(key);
        if (!(value instanceof String)) throw new IllegalArgumentException("invalid");
        return (String) value;
    }

    /**
     * Throws on the first key outside the comma-separated list; absent keys are not checked here.
     */
    private static void onlyKeys(JSONObject target, String allowed) {
        Iterator<String> keys = target.keys();
        List<String> values = Arrays.asList(allowed.split(","));
        while (keys.hasNext()) {
            if (!values.contains(keys.next())) throw new IllegalArgumentException("invalid");
        }
    }
}
