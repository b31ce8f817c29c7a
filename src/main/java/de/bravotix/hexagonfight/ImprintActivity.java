/*
 * Shows the static imprint layout; the screen has no logic of its own.
 */
package de.bravotix.hexagonfight;

import android.app.Activity;
import android.os.Bundle;

public class ImprintActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.imprint);
    }
}
