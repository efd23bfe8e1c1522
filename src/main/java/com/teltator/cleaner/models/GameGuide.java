/*
 * Keeps a list of promoted games filled from two sources: a remote config string read through the
 * Tag Manager container on a background HandlerThread, and a JSON array fetched over HTTP with
 * Volley. Both parse with GameJsonParser, append to the same list and post GamesLoadedEvent on
 * success, so repeated loads add the games again. The loading flag keeps requestGames from
 * starting a second request while one is in flight.
 */
package com.teltator.cleaner.models;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.mopub.volley.RequestQueue;
import com.mopub.volley.Response;
import com.mopub.volley.VolleyError;
import com.mopub.volley.toolbox.HurlStack;
import com.mopub.volley.toolbox.JsonArrayRequest;
import com.mopub.volley.toolbox.Volley;
import com.teltator.cleaner.utils.GameJsonParser;
import com.teltator.utils.remoteconf.ConfContainerHolderSingleton;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class GameGuide {
    private static GameGuide instance;

    private ArrayList<GameInfo> games = new ArrayList<>();
    private boolean loading = false;
    private HandlerThread loaderThread;
    private Handler loaderHandler;
    /**
     * Runs on loaderThread. An empty config string returns before loading is cleared, while a
     * parse error only logs and still clears it.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            ContainerHolder containerHolder = ConfContainerHolderSingleton.getContainerHolder();
            if (null != containerHolder) {
                Status status = containerHolder.getStatus();
                if (status.isSuccess()) {
                    Container container = containerHolder.getContainer();
                    if (null != container) {
                        // The whole games list comes from the single "games_guide_config" value in
                        // the container.
                        String jsonConfig = container.getString("games_guide_config");
                        if (TextUtils.isEmpty(jsonConfig)) {
                            return;
                        }
                        try {
                            games.addAll(GameJsonParser.parse(jsonConfig));
                            EventBus.getDefault().post(new GamesLoadedEvent());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            loading = false;
        }
    };

    private GameGuide() {
    }

    public static GameGuide getInstance() {
        if (null == instance) {
            instance = new GameGuide();
        }
        return instance;
    }

    /**
     * Each call starts a new HandlerThread and posts one config load to it.
     */
    public void startLoaderThread() {
        loaderThread = new HandlerThread("loadGames", Process.THREAD_PRIORITY_BACKGROUND);
        loaderThread.start();
        loaderHandler = new Handler(loaderThread.getLooper());
        loaderHandler.post(loadRunnable);
    }

    /**
     * Returns at once while loading is true. Both the success listener and the error listener
     * clear the flag, so the next call can fetch again.
     */
    public void requestGames(Context context) {
        if (loading) {
            return;
        }
        loading = true;

        RequestQueue queue = Volley.newRequestQueue(context, new HurlStack());
        // The endpoint comes from the "gamecenter.url" system property and falls back to a
        // built-in default when it is not set.
        JsonArrayRequest request = new JsonArrayRequest(
                System.getProperty("gamecenter.url", "http://api.gamecenter.example/v3/gamecenter/"),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // addAll runs only after parsing succeeds, so a JSONException leaves
                            // the list unchanged.
                            games.addAll(GameJsonParser.parse(response));
                            EventBus.getDefault().post(new GamesLoadedEvent());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        loading = false;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading = false;
                    }
                }
        );
        queue.add(request);
    }

    /**
     * Returns the live list, which the loader thread and the Volley callback both append to.
     */
    public ArrayList<GameInfo> getGames() {
        return games;
    }

    /**
     * Mutable holder for one game's display strings and package name.
     */
    public static class GameInfo {
        String iconUrl;
        String coverUrl;
        String buttonText;
        String name;
        String description;
        String packageName;

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public void setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
        }

        public String getButtonText() {
            return buttonText;
        }

        public void setButtonText(String buttonText) {
            this.buttonText = buttonText;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    /**
     * Carries no data; subscribers read the updated list from getGames.
     */
    public static class GamesLoadedEvent {
    }
}
