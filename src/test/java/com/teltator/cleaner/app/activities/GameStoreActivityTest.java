/*
 * Checks the game store end to end against a loopback HTTP server that serves a JSON game list.
 * serveGames starts the server before each test and publishes its address under the gamecenter.url
 * system property, and stopServer clears that property and stops the server afterwards.
 * openStoreFromToolsPage drives the home screen to its second page, waits for the game card, taps
 * it, and builds the store from the intent that tap started. The last test swaps the shared body
 * between requests to show that home game cards can recover from an empty first list.
 */
package com.teltator.cleaner.app.activities;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.awful.silence.R;
import com.sun.net.httpserver.HttpServer;
import com.teltator.cleaner.AppTestCase;
import com.teltator.cleaner.app.adapters.viewholders.BannerViewHolder;
import com.teltator.cleaner.models.GameGuide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game store, reached from the tools page once the served game list has loaded: it lists the games, and a tap
 * opens an installed game or the store page of one not installed.
 */
public class GameStoreActivityTest extends AppTestCase {
    /**
     * Robolectric's application, whose shadows record started activities and hold the fake package
     * manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * The server's handler thread reads this while the test thread can swap it, so it is volatile
     * and a new array becomes visible to the next request.
     */
    private volatile byte[] body;

    @Before
    public void serveGames() throws Exception {
        body = ("[{\"name\":\"Puzzle Quest\",\"package\":\"com.example.puzzle\",\"icon\":\"\",\"cover\":\"\","
                + "\"description\":\"Match three\",\"button\":\"Play\"},"
                + "{\"name\":\"Road Race\",\"package\":\"com.example.race\",\"icon\":\"\",\"cover\":\"\","
                + "\"description\":\"Drive\",\"button\":\"Play\"}]").getBytes("UTF-8");
        // Port 0 lets the OS pick a free port, and a backlog of 0 takes the system default, so
        // parallel runs do not collide.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v3/gamecenter/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // Reads the field once so the length in the header and the bytes written come from the
            // same array, even if the test swaps body mid-request.
            byte[] served = body;
            exchange.sendResponseHeaders(200, served.length);
            // Closing the response stream completes the exchange; without it the client would wait
            // for more bytes.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(served);
            }
        });
        server.start();
        // Set after start so the real bound port is known; the path matches the context created
        // above, trailing slash included.
        System.setProperty("gamecenter.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/v3/gamecenter/");
    }

    @After
    public void stopServer() {
        // Cleared so a later test never points at this stopped server.
        System.clearProperty("gamecenter.url");
        server.stop(0);
    }

    @Test
    public void toolsPageOpensStoreListingServedGames() throws Exception {
        // The helper has already measured and laid out the list, so its rows exist as children
        // here.
        RecyclerView list = openStoreFromToolsPage().findViewById(R.id.recycler_view);

        // Both entries of the served array reach the adapter.
        assertEquals(2, list.getAdapter().getItemCount());
        // Rows keep the order of the JSON array: index 0 is the first object, Puzzle Quest.
        assertEquals("Puzzle Quest", text(list.getChildAt(0), R.id.title));
        assertEquals("Match three", text(list.getChildAt(0), R.id.detail));
        assertEquals("Road Race", text(list.getChildAt(1), R.id.title));
        assertEquals("Drive", text(list.getChildAt(1), R.id.detail));
    }

    @Test
    public void tapOpensInstalledGameElseItsStorePage() throws Exception {
        // a phone with the store app and the second game installed
        install("com.android.vending");
        // Only the second game is installed; the first stays missing so the two taps take
        // different branches.
        install("com.example.race");
        // A launcher activity is registered for the race package so a launch intent for it
        // resolves to this component.
        ResolveInfo raceLauncher = new ResolveInfo();
        raceLauncher.activityInfo = new ActivityInfo();
        raceLauncher.activityInfo.packageName = "com.example.race";
        raceLauncher.activityInfo.name = "com.example.race.MainActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.race"), raceLauncher);
        GameStoreActivity store = openStoreFromToolsPage();
        RecyclerView list = store.findViewById(R.id.recycler_view);

        // Puzzle Quest is not installed, so the tap should open its store details URI, with the
        // package id and an encoded referrer query.
        list.getChildAt(0).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("market://details?id=com.example.puzzle&referrer=utm_source%3DSCleaner", page.getDataString());

        // Road Race is installed, so the tap starts its registered launcher activity instead.
        list.getChildAt(1).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.race.MainActivity", opened.getComponent().getClassName());
    }

    @Test
    public void homeGameCardShowsGamesServedAfterAnEmptyList() throws Exception {
        // no games loaded yet, as at a fresh start, and the server's first list is empty
        Field loaded = GameGuide.class.getDeclaredField("instance");
        loaded.setAccessible(true);
        loaded.set(null, null);
        // The served list is kept aside so it can be served again once the empty reply has been
        // seen.
        byte[] games = body;
        body = "[]".getBytes("UTF-8");
        RecyclerView cards = Robolectric.buildActivity(HomeMainActivity.class).setup().get().findViewById(R.id.homeRecyclerView);
        // Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper each round so
        // the empty reply can be delivered.
        for (int i = 0; i < 200 && gameCards(cards).isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // a home screen opened while the list is still empty asks for it again, and the games come
        body = games;
        // A second home screen, built while the first is still alive, is what triggers the new
        // request.
        Robolectric.buildActivity(HomeMainActivity.class).setup();
        // Waits, with the same 10 s bound, until the singleton holds the games from the second
        // reply.
        for (int i = 0; i < 200 && GameGuide.getInstance().getGames().isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        // The cards checked here belong to the first home screen, so they must pick up games that
        // arrived through the second one.
        assertTrue(gameCards(cards).size() > 0);
        for (BannerViewHolder card : gameCards(cards)) {
            // With two served games, the first two icon slots are shown and the third is hidden,
            // though kept in the layout.
            assertEquals(View.VISIBLE, card.appIcons[0].getVisibility());
            assertEquals(View.VISIBLE, card.appIcons[1].getVisibility());
            assertEquals(View.INVISIBLE, card.appIcons[2].getVisibility());
        }
    }

    /**
     * Returns the banner-style view holders currently laid out in the home list, after letting
     * pending main-thread work run.
     */
    private static List<BannerViewHolder> gameCards(RecyclerView cards) {
        ShadowLooper.idleMainLooper();
        cards.measure(0, 0);
        // A 20000 px tall layout lets every card become a child, so none are missed for being off
        // screen.
        cards.layout(0, 0, 1080, 20000);
        List<BannerViewHolder> found = new ArrayList<>();
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (cards.getChildViewHolder(cards.getChildAt(i)) instanceof BannerViewHolder) {
                found.add((BannerViewHolder) cards.getChildViewHolder(cards.getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * Leaves the caller with a store whose list is laid out, after asserting that the tools page's
     * game card led there.
     */
    private GameStoreActivity openStoreFromToolsPage() throws InterruptedException {
        HomeMainActivity home = Robolectric.buildActivity(HomeMainActivity.class,
                new Intent(app, HomeMainActivity.class)).setup().get();
        ViewPager pager = home.findViewById(R.id.viewPager);
        // Page 1 is the tools page that holds the game card.
        pager.setCurrentItem(1);
        View games = null;
        // Up to 200 rounds of 50 ms, until the card exists and is visible, which happens only
        // after the game list has loaded.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            games = home.findViewById(R.id.game_container);
            if (games != null && games.getVisibility() == View.VISIBLE) {
                break;
            }
        }
        assertEquals(View.VISIBLE, games.getVisibility());
        // performClick returns true only when a click listener is set, so this also checks that
        // the card is tappable.
        assertTrue(games.performClick());

        // Consumes the queued start, so later getNextStartedActivity calls see only the store's
        // own starts.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(GameStoreActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent so any extras the home screen put there reach the store.
        GameStoreActivity store = Robolectric.buildActivity(GameStoreActivity.class, intent).setup().get();
        RecyclerView list = store.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        // Lays out 1080 by 4000 px so both rows are attached and getChildAt can find them.
        list.layout(0, 0, 1080, 4000);
        return store;
    }

    /**
     * Registers a bare package with the shadow package manager, enough for the app to count it as
     * installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Reads the text of a TextView found by id inside one row; the view must be a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
