/*
 * Robolectric tests of the about activity. Each test builds a fresh activity through setup, then
 * checks its views, clicks and started intents. Started activities are read from the shadow of
 * AppHost.app(), and each getNextStartedActivity call takes the next queued intent. The analytics
 * test changes a static opt-out flag on MivorioApplication and ends by setting it back to false.
 */
package com.mivorio.dev455392.app971171;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private static MivorioAboutActivity open() {
        // setup drives the activity through create, start, postCreate, resume and visible, so the
        // views and the action bar exist.
        return Robolectric.buildActivity(MivorioAboutActivity.class).setup().get();
    }

    private static String text(MivorioAboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }

    @Test
    public void theScreenShowsItsTextsItsLogoOpensMivorioAndUpClosesIt() {
        MivorioAboutActivity about = open();
        ActionBar bar = about.getSupportActionBar();
        assertEquals("About Mivorio Audio", bar.getTitle());
        // Tests the flag bit rather than equality, since other display options may also be set.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(about.getResources().getColor(R.color.primary_dark), about.getWindow().getStatusBarColor());

        assertEquals("Version 5.1.2", text(about, R.id.app_version));
        assertEquals("Developed by Sample Developer", text(about, R.id.app_developer));
        assertEquals(View.VISIBLE, about.findViewById(R.id.app_developer).getVisibility());
        assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
        assertEquals("Copyright © 2019", text(about, R.id.copyright));
        assertEquals("Made with Mivorio, the app builder.", text(about, R.id.about_mivorio));
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.custom_text).getVisibility());

        about.findViewById(R.id.mivorio_logo).performClick();
        // The logo click must start a VIEW intent. Only the start of the url is checked, because a
        // query string follows it.
        Intent link = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().startsWith("http://www.mivorio.com/?"));

        // Up is simulated as a menu click on android.R.id.home; the activity must then finish.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
        // Null shows that the link intent was already taken and that Up started no other screen.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    @Test
    public void anImageWhoseRatioParentIsNoAncestorKeepsTheGivenWidth() {
        MivorioAboutActivity about = open();
        // The toolbar is named as ratio parent, but it is not an ancestor of the image once the
        // image is added beside the custom text.
        AspectRatioImageView image = new AspectRatioImageView(about, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.constrain, "width").addAttribute(R.attr.ratioParent, "@id/toolbar")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        image.setImageResource(R.drawable.mivorio_banner);
        ((ViewGroup) about.findViewById(R.id.custom_text).getParent()).addView(image);
        // With an exact width of 400 px and an unconstrained height, the measured width must stay
        // 400.
        image.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(400, image.getMeasuredWidth());
    }

    @Test
    public void theAnalyticsNoticeFollowsTheOptOut() {
        // The flag is read when the activity is built, so each value needs a new activity.
        MivorioApplication.setAnalyticsOptOut(true);
        assertEquals(View.GONE, open().findViewById(R.id.analytics_notice).getVisibility());

        MivorioApplication.setAnalyticsOptOut(false);
        assertEquals(View.VISIBLE, open().findViewById(R.id.analytics_notice).getVisibility());
    }

    @Test
    public void withNoBrowserTheBannerShowsAToast() {
        MivorioAboutActivity about = open();
        // With checkActivities(true), startActivity throws ActivityNotFoundException when no
        // activity resolves the intent; the banner click turns that into the toast.
        shadowOf(AppHost.app()).checkActivities(true);
        about.findViewById(R.id.mivorio_banner).performClick();
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
    }
}
