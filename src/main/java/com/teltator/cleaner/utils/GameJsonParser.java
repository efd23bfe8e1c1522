package com.teltator.cleaner.utils;

import com.teltator.cleaner.models.GameGuide;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Reads the game center list: a JSON array of objects with "name", "package", "icon" (image
 * URL), "cover" (image URL), "description" and "button" (action text), each into the GameInfo
 * field of that meaning.
 */
public class GameJsonParser {

    public static Collection<GameGuide.GameInfo> parse(String json) throws JSONException {
        return parse(new JSONArray(json));
    }

    public static Collection<GameGuide.GameInfo> parse(JSONArray array) throws JSONException {
        ArrayList<GameGuide.GameInfo> games = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            GameGuide.GameInfo game = new GameGuide.GameInfo();
            game.setName(item.optString("name"));
            game.setPackageName(item.optString("package"));
            game.setIconUrl(item.optString("icon"));
            game.setCoverUrl(item.optString("cover"));
            game.setDescription(item.optString("description"));
            game.setButtonText(item.optString("button"));
            games.add(game);
        }
        return games;
    }
}
