package com.teltator.cleaner.models;

import com.teltator.cleaner.AppTestCase;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The game center list, served on loopback, is fetched through Volley into GameGuide.
 */
public class GameGuideTest extends AppTestCase {

    private final List<GameGuide.GamesLoadedEvent> events = new ArrayList<>();

    @Subscribe
    public void onEvent(GameGuide.GamesLoadedEvent event) {
        events.add(event);
    }

    @Test
    public void servedGameListReachesGetGames() throws Exception {
        final byte[] body = ("[{\"name\":\"Puzzle Quest\",\"package\":\"com.example.puzzle\",\"icon\":\"\",\"cover\":\"\","
                + "\"description\":\"Match three\",\"button\":\"Play\"},"
                + "{\"name\":\"Road Race\",\"package\":\"com.example.race\",\"icon\":\"\",\"cover\":\"\","
                + "\"description\":\"Drive\",\"button\":\"Play\"}]").getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v3/gamecenter/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("gamecenter.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/v3/gamecenter/");
        EventBus.getDefault().register(this);
        try {
            GameGuide.getInstance().requestGames(RuntimeEnvironment.getApplication());
            for (int i = 0; i < 200 && events.isEmpty(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            EventBus.getDefault().unregister(this);
            System.clearProperty("gamecenter.url");
            server.stop(0);
        }

        assertEquals(1, events.size());
        assertEquals(2, GameGuide.getInstance().getGames().size());
    }
}
