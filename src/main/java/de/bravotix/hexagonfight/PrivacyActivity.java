/*
 * Shows the static privacy layout when created.
 */
package de.bravotix.hexagonfight;

import android.app.Activity;
import android.os.Bundle;

/**
 * Privacy Screen
 */
public class PrivacyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy);
    }
}
