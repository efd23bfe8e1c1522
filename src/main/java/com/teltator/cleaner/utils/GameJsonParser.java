package com.teltator.cleaner.utils;

import com.teltator.cleaner.models.GameGuide;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Reads the game center list: a JSON array of objects with "name", "package", "icon" (image
 * URL), "cover" (image URL), "description" and "button" (action text). Each value goes into the
 * GameInfo field that GameAdapter shows it from: the name is shown from packageName, the package
 * launched from category, the icon loaded from title, the cover from iconUrl, the description
 * from url and the button text from description.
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
            game.setPackageName(item.optString("name"));
            game.setCategory(item.optString("package"));
            game.setTitle(item.optString("icon"));
            game.setIconUrl(item.optString("cover"));
            game.setUrl(item.optString("description"));
            game.setDescription(item.optString("button"));
            games.add(game);
        }
        return games;
    }
}
