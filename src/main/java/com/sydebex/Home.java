/*
 * Starts the app on a two-tab pager, Upcoming then Support, after applying the preference
 * defaults.
 */
package com.sydebex;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

public class Home extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        // With readAgain false the XML defaults are applied only once, so later changes to those
        // preferences survive a restart.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 gives the Support page; getCount limits positions to 0
                // and 1.
                return position == 0 ? new UpcomingsFragment() : new SupportFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Upcoming" : "Support";
            }
        });
        TabLayout tabs = findViewById(R.id.tabs);
        // Tab labels come from getPageTitle, so renaming a page there renames its tab.
        tabs.setupWithViewPager(pager);
    }
}
