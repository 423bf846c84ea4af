/*
 * On each creation the activity sets no layout and only passes itself to
 * SuggestHelper.onAppLaunched.
 */
package galneza.tonypeng.passgen;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SuggestHelper.onAppLaunched(this);
    }
}
