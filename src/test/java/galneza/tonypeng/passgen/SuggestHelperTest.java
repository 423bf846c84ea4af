/*
 * Robolectric tests of SuggestHelper against a local HTTP server that serves a StorePage page for
 * each test, with the suggest.url system property pointed at it. Before each test the server
 * starts on a free port of 127.0.0.1. After each test it stops and the property is cleared.
 * Requests outside /icon/ are counted in pageLoads, so a test can check how often the page was
 * fetched. The tests cover the store link openStorePage starts, with and without an activity for
 * market links, and which app the dialog suggests on the eleventh launch, skipping installed and
 * already shown apps and switching badge with the locale.
 */
package galneza.tonypeng.passgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import store.StorePage;

@RunWith(RobolectricTestRunner.class)
public class SuggestHelperTest {
    /**
     * Created in serveStorePage and stopped in stopStorePage, so each test gets its own server and
     * port.
     */
    private HttpServer server;
    /**
     * JUnit makes a new instance for each test, so the count starts at zero every time.
     */
    private final AtomicInteger pageLoads = new AtomicInteger();

    /** Idles the main looper until a suggestion dialog shows, for ten seconds at most. */
    static AlertDialog awaitDialog() throws InterruptedException {
        // A hundred rounds of idling plus a 100 ms sleep give the ten-second limit; the sleep lets
        // work on other threads progress between idles.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The latest dialog may already be dismissed, so it only counts if it is still
            // showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Gives the drawable resource the Google Play button's background was inflated from, which the
     * tests compare with the en or zh badge.
     */
    private static int badge(Dialog dialog) {
        return shadowOf(dialog.findViewById(R.id.buttonGooglePlay).getBackground()).getCreatedFromResId();
    }

    /**
     * Assumes the view with this id exists in the dialog and is a TextView; otherwise the cast or
     * the call fails.
     */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Each call runs a fresh MainActivity through setup (create, start, resume), so it counts as
     * one more app launch; launches in one test share SharedPreferences.
     */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The file holding the launch counter and one flag per package already suggested.
     */
    private static SharedPreferences prefs(MainActivity activity) {
        return activity.getSharedPreferences("GalneZaSuggest", MainActivity.MODE_PRIVATE);
    }

    @Before
    public void serveStorePage() throws Exception {
        // The data path is resolved against the working directory the tests run in.
        final StorePage page = new StorePage(Paths.get("stubs/apps.tsv"));
        // Port 0 lets the system pick a free port, read back below for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Icon fetches are left out, so pageLoads counts page loads only.
            if (!exchange.getRequestURI().getPath().startsWith("/icon/")) {
                pageLoads.incrementAndGet();
            }
            page.handle(exchange);
        });
        server.start();
        // StorePage looks only for the /icon/ prefix, so this developer path gets the full app
        // list.
        System.setProperty("suggest.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/store/apps/developer?id=Just+SW");
    }

    @After
    public void stopStorePage() {
        server.stop(0);
        System.clearProperty("suggest.url");
    }

    @Test
    public void opensWebStorePageWithoutStoreApp() {
        MainActivity activity = launch();
        SuggestHelper.openStorePage(activity, "com.example.notes");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.notes", intent.getDataString());
        assertNull(intent.getComponent());
    }

    @Test
    public void opensStoreAppWhenItHandlesMarketLinks() throws Exception {
        MainActivity activity = launch();
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);
        SuggestHelper.openStorePage(activity, "com.example.notes");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.notes", intent.getDataString());
        assertEquals(store, intent.getComponent());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void suggestsFirstEligibleAppOnEleventhLaunch() throws Exception {
        // Ten launches must not show a dialog even after the main looper is idled.
        for (int i = 0; i < 10; i++) {
            launch();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        final AtomicReference<Thread> iconTaskStarter = new AtomicReference<>();
        // Records the thread that submits each AsyncTask, then runs the task on the real pool so
        // it works in the background; the last assertion expects the submission from the main
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            iconTaskStarter.set(Thread.currentThread());
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        MainActivity activity = launch();
        AlertDialog dialog = awaitDialog();
        assertNotNull(dialog);
        // The page must be fetched exactly once for the eleventh launch.
        assertEquals(1, pageLoads.get());
        assertEquals("Notes", text(dialog, R.id.textViewTitle));
        assertEquals("Notes that stay on the phone..", text(dialog, R.id.textViewDescription));
        assertEquals(R.drawable.en_badge_web_generic, badge(dialog));
        // Showing a suggestion is expected to reset the counter to 0 and flag the shown package as
        // true.
        assertEquals(0, prefs(activity).getInt("PREF_KEY_SUGGEST_LAUNCH_TIMES", -1));
        assertTrue(prefs(activity).getBoolean("com.example.notes", false));
        assertEquals(Looper.getMainLooper().getThread(), iconTaskStarter.get());
    }

    @Test
    public void passesOverDetailsPastTheLastCoverImage() throws Exception {
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        // The %1$s argument fills the package suffix, the title and the description alike.
        String details = "<div class=\"details\"><a class=\"title\" href=\"?id=com.example.%1$s\">%1$s</a>"
                + "<div class=\"description\">%1$s..</div></div>";
        // Only the first details block has a cover image before it; the timer block comes after
        // the last one.
        final byte[] page = ("<img class=\"cover-image\" src=\"" + host + "/icon/notes.png\">"
                + String.format(details, "notes") + String.format(details, "timer"))
                .getBytes(StandardCharsets.UTF_8);
        // HttpServer picks the longest matching context, so /short reaches this handler instead of
        // StorePage and does not touch pageLoads.
        server.createContext("/short", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        System.setProperty("suggest.url", host + "/short");
        // The first launch sets up preferences; forcing the counter to 10 makes the next launch
        // the eleventh.
        prefs(launch()).edit().putInt("PREF_KEY_SUGGEST_LAUNCH_TIMES", 10).apply();
        launch();
        AlertDialog dialog = awaitDialog();
        assertNotNull(dialog);
        assertEquals("notes", text(dialog, R.id.textViewTitle));
    }

    @Test
    public void passesOverInstalledAndShownAppsAndOpensTheShownOne() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.notes";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        MainActivity activity = launch();
        // With notes installed, the first app in the data is skipped and Timer is expected.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        prefs(activity).edit().putInt("PREF_KEY_SUGGEST_LAUNCH_TIMES", 10).apply();
        activity = launch();
        AlertDialog dialog = awaitDialog();
        assertEquals("Timer", text(dialog, R.id.textViewTitle));

        // No market handler is registered, so the click is expected to start the web link for the
        // shown app.
        dialog.findViewById(R.id.buttonGooglePlay).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.timer",
                shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.buttonClose).performClick();
        assertFalse(dialog.isShowing());

        // Notes is installed and Timer is now flagged as shown, so the next suggestion is expected
        // to be Level, with the Chinese badge under Locale.CHINA.
        prefs(activity).edit().putInt("PREF_KEY_SUGGEST_LAUNCH_TIMES", 10).apply();
        Locale.setDefault(Locale.CHINA);
        launch();
        dialog = awaitDialog();
        assertEquals("Level", text(dialog, R.id.textViewTitle));
        assertEquals(R.drawable.zh_badge_web_generic, badge(dialog));
    }
}
