/*
 * Counts app launches in a private preferences file and, once the count passes 10, fetches a store
 * developer page on a background thread, scrapes its app entries into a shared static list, and
 * then hands control to the main thread to show a dialog for the first entry not yet shown.
 * onAppLaunched is the entry point: it clears the list, bumps the count and, if past the
 * threshold, starts loading. The dialog appears only after its icon download finishes in an
 * AsyncTask. Showing it resets the count to zero and stores the entry's package id as a shown flag
 * in the same preferences file, so each entry is offered at most once.
 */
package galneza.tonypeng.passgen;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 * Holds only static members; the suggestion list lives as long as the process, not as long as one
 * activity.
 */
class SuggestHelper {
    // The page thread adds to the list while the UI thread clears and reads it.
    private static final List<Map<String, String>> suggestions = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    static void openStorePage(Context context, String href) {
        startStoreIntent(context, href);
    }

    /**
     * Returns 0 when the count was never stored.
     */
    private static int getLaunchTimes(Context context) {
        SharedPreferences settings = context.getSharedPreferences("GalneZaSuggest", Context.MODE_PRIVATE);
        return settings.getInt("PREF_KEY_SUGGEST_LAUNCH_TIMES", 0);
    }

    /**
     * Scans the installed-application list linearly; the result is false when no entry's package
     * name matches exactly.
     */
    private static boolean isPackageInstalled(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        boolean found = false;
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(pkgName)) {
                found = true;
                break;
            }
        }

        return found;
    }

    private static void incrementLaunchTimes(Context context) {
        SharedPreferences settings = context.getSharedPreferences("GalneZaSuggest", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Read-modify-write of the counter, for example a stored 20 becomes 21 and is written back
        // as 20, so once past 10 every launch loads suggestions until a dialog resets it.
        int launchTimes = settings.getInt("PREF_KEY_SUGGEST_LAUNCH_TIMES", 0) + 1;
        // The stored count is capped at 20.
        editor.putInt("PREF_KEY_SUGGEST_LAUNCH_TIMES", launchTimes > 20 ? 20 : launchTimes);
        // apply updates the in-memory preferences at once, so the getLaunchTimes call that follows
        // in onAppLaunched already sees the new value.
        editor.apply();
    }

    private static void startStoreIntent(Context context, String href) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + href));
        boolean marketFound = false;
        // Lists every activity that can open the market: link so the Play Store one can be picked
        // out by package name.
        final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo otherApp : otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // NEW_TASK is required when the context is not an activity; RESET_TASK_IF_NEEDED
                // brings the store's task to a fresh state.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // Pinning the component skips the chooser that would appear if several apps handle
                // market: links.
                intent.setComponent(componentName);
                context.startActivity(intent);
                marketFound = true;
                break;
            }
        }

        // Without the Play Store app, the same package id is opened as a web page through whatever
        // handles https links.
        if (!marketFound) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + href));
            context.startActivity(intent);
        }
    }

    static void onAppLaunched(Context context) {
        // Clearing first keeps entries scraped on an earlier launch in this process from piling up
        // or being offered again.
        suggestions.clear();

        incrementLaunchTimes(context);
        // The 11th stored launch is the first to load suggestions, since the check is strictly
        // greater than 10.
        if (getLaunchTimes(context) > 10) {
            loadSuggestions(context);
        }
    }

    private static void resetLaunchTimes(Context context) {
        SharedPreferences settings = context.getSharedPreferences("GalneZaSuggest", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Writing 0 rather than removing the key gives the same result through getInt's default of
        // 0.
        editor.putInt("PREF_KEY_SUGGEST_LAUNCH_TIMES", 0);
        editor.apply();
    }

    private static void showSuggestDialog(final Context context) {
        // An empty list means nothing was scraped, or every entry was filtered out, and no dialog
        // is shown.
        if (suggestions.size() == 0) {
            return;
        }
        Map<String, String> suggestion = null;
        final SharedPreferences prefs = context.getSharedPreferences("GalneZaSuggest", Context.MODE_PRIVATE);
        // Picks the first entry, in page order, whose package id has no shown flag; a missing flag
        // reads as false.
        for (int i = 0; i < suggestions.size(); i++) {
            boolean shown = prefs.getBoolean(suggestions.get(i).get("href"), false);
            if (!shown) {
                suggestion = suggestions.get(i);
                break;
            }
        }

        if (suggestion == null) {
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, because the layout is handed to the dialog later with
        // setView.
        final RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.suggest_layout, null);
        final ImageView imageView = layout.findViewById(R.id.imageView);
        TextView textViewTitle = layout.findViewById(R.id.textViewTitle);
        TextView textViewDescription = layout.findViewById(R.id.textViewDescription);
        final Button buttonGooglePlay = layout.findViewById(R.id.buttonGooglePlay);
        final Button buttonClose = layout.findViewById(R.id.buttonClose);
        String language = Locale.getDefault().getLanguage();
        // Chinese locales get the Chinese store badge; any other language falls back to the
        // English one.
        buttonGooglePlay.setBackgroundResource(language.equalsIgnoreCase("zh") ? R.drawable.zh_badge_web_generic : R.drawable.en_badge_web_generic);
        textViewTitle.setText(suggestion.get("title"));
        textViewDescription.setText(suggestion.get("description"));
        // Captured as final so the click listener and the post-download step both use this entry's
        // package id.
        final String href = suggestion.get("href");
        buttonGooglePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStorePage(context, href);
            }
        });

        // Start loading by using an async task.
        new AsyncTask<String, Void, Bitmap>() {
            // Returns null on a network error, and BitmapFactory also returns null when the data
            // cannot be decoded.
            private Bitmap loadImage(String url) {
                Bitmap bmp = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream dataStream = connection.getInputStream();
                    bmp = BitmapFactory.decodeStream(dataStream);
                    dataStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return bmp;
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                // params[0] is the imgSrc passed to execute, already made absolute when it began
                // with two slashes.
                return loadImage(params[0]);
            }

            @Override
            protected void onPostExecute(final Bitmap result) {
                // A null bitmap leaves the image view empty, but the dialog is still shown.
                imageView.setImageBitmap(result);
                // The context must be an AppCompatActivity or this cast throws; skipping a
                // finishing activity avoids attaching a dialog to a window that is going away.
                if (!((AppCompatActivity) context).isFinishing()) {
                    // show dialog
                    final AlertDialog dialog = new AlertDialog.Builder(context).create();
                    buttonClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    // The close button is wired here because the dialog it dismisses only exists
                    // once the icon has loaded.
                    dialog.setView(layout);
                    dialog.show();

                    // Reset launch times for next suggestion.
                    resetLaunchTimes(context);

                    // Set shown flag by href name.
                    SharedPreferences.Editor editor = prefs.edit();
                    // Keyed by package id, so the same app is skipped by later dialogs even if the
                    // page lists it again.
                    editor.putBoolean(href, true);
                    editor.apply();
                }
                super.onPostExecute(result);
            }
        }.execute(suggestion.get("imgSrc"));
    }

    private static void loadSuggestions(final Context context) {
        new Thread() {
            @Override
            public void run() {
                Element document = null;
                try {
                    // The page address can be overridden through the suggest.url system property;
                    // with a 3 second timeout, a failure leaves document null and nothing is
                    // posted.
                    Connection connection = Jsoup.connect(System.getProperty("suggest.url", "https://play.google.com/store/apps/developer?id=Just+SW"));
                    connection.timeout(3000);
                    document = connection.get();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (document != null) {
                    // Detail blocks and cover images are selected separately from the whole page.
                    Elements details = document.select("div.details");
                    Elements coverImages = document.select("img.cover-image");
                    // Cover images are matched to detail blocks by position, so both selections
                    // must list the apps in the same order; detail blocks past the last image are
                    // passed over.
                    for (int i = 0; i < details.size() && i < coverImages.size(); i++) {
                        Element div = details.get(i);
                        Node img = coverImages.get(i);
                        Elements titleElement = div.getElementsByClass("title");
                        String titleText = titleElement.text();
                        String titleHref = titleElement.attr("href");

                        Elements descriptionElement = div.getElementsByClass("description");
                        String description = descriptionElement.text();

                        String imgSrc = img.attr("src");

                        // Entries missing any of the four fields are dropped.
                        if (!TextUtils.isEmpty(titleText) && !TextUtils.isEmpty(titleHref) && !TextUtils.isEmpty(description) && !TextUtils.isEmpty(imgSrc)) {

                            // Keep only the package id after "=".
                            titleHref = titleHref.substring(titleHref.indexOf("=") + 1);

                            // Only entries whose description contains two consecutive dots are
                            // kept.
                            boolean descriptionHasDots = description.contains("..");

                            // Only suggest apps that are not installed yet.
                            if (descriptionHasDots && !isPackageInstalled(context, titleHref)) {
                                Map<String, String> suggestion = new HashMap<>();
                                suggestion.put("title", titleText);
                                suggestion.put("href", titleHref);
                                suggestion.put("description", description);
                                if (imgSrc.charAt(0) == '/' && imgSrc.charAt(1) == '/') {
                                    imgSrc = String.format(Locale.getDefault(), "https:%s", imgSrc);
                                }
                                suggestion.put("imgSrc", imgSrc);
                                suggestions.add(suggestion);
                            }
                        }
                    }

                    // Show it on the UI thread, which inflates the views and starts the icon task.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showSuggestDialog(context);
                        }
                    });
                }
            }
        }.start();
    }
}
