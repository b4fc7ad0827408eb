/*
 * Checks that the launcher screen, opened with its services bound and its started intents run,
 * shows its title string in the action bar.
 */
package com.mivorio.dev455392.app971171;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherScreenStartsWithItsTitle() throws Exception {
        AppHost host = new AppHost();
        // Binding first lets the screen's bindService calls succeed during setup.
        host.bindAll();
        Audio545287 screen = Robolectric.buildActivity(Audio545287.class).setup().get();
        host.runStartedServices();

        assertEquals(screen.getString(R.string.Audio545287_activity_title),
                screen.getSupportActionBar().getTitle());
    }
}
