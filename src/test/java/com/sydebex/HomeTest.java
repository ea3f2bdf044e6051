/*
 * Checks that Home opens on the first of two tabs and that its preference defaults set pay_time
 * and countrycodet, which the base setup never writes.
 */
package com.sydebex;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import org.junit.Test;

public class HomeTest extends OfficeTestBase {

    @Test
    public void startsWithUpcomingAndSupportTabsAndTheOfficeSettings() {
        Home home = home();
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Upcoming", tabs.getTabAt(0).getText());
        assertEquals("Support", tabs.getTabAt(1).getText());
        assertEquals(0, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        // Throws if no UpcomingsFragment is attached to Home's fragment manager.
        fragment(home, UpcomingsFragment.class);
        assertEquals("payboth", prefs.getString("pay_time", ""));
        assertEquals("GBP", prefs.getString("countrycodet", ""));
    }
}
