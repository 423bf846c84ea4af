package galneza.tonypeng.passgen;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, run by the README's start command and not by mvn test: it
 * opens MainActivity eleven times, as a user opens the app, and prints the suggestion shown.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launchElevenTimes() throws InterruptedException {
        // Eleven because ten launches show nothing and the eleventh brings the suggestion.
        for (int i = 0; i < 11; i++) {
            SuggestHelperTest.launch();
        }
        // Null when nothing shows within ten seconds, e.g. a slow page.
        AlertDialog dialog = SuggestHelperTest.awaitDialog();
        System.out.println(dialog == null ? "No suggestion shown." : "Suggestion shown: "
                + SuggestHelperTest.text(dialog, R.id.textViewTitle) + " - "
                + SuggestHelperTest.text(dialog, R.id.textViewDescription));
    }
}
