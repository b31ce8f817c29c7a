package de.bravotix.hexagonfight;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Launcher: a pager with the start screen on page 0 and the main menu on page 1.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the pager id lies outside the app's resource range, so it is set here
        ViewPager viewPager = new ViewPager(this);
        viewPager.setId(R.id.startscreen_viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new StartScreenFragment() : new MainMenuFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        setContentView(viewPager);
    }
}
