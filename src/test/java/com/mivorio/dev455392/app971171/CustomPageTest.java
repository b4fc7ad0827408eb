/*
 * Checks the web page screen Custompage867362 with Robolectric's shadow WebView, which loads
 * nothing, so page events are fed to the screen's own WebViewClient by hand. open() builds the
 * screen and takes that client. tap() asks the client whether a link is taken from the WebView,
 * and the started activities and toasts show where it sent the link. The tests also cover the
 * refresh progress item, back navigation, the geolocation prompt, the navigation page extra,
 * downloads and load errors.
 */
package com.mivorio.dev455392.app971171;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CustomPageTest {
    /**
     * The folder's start page, which the screen loads first.
     */
    private static final String PAGE = "file:///android_asset/Custompage867362/index.html";
    /** A link to another page of the folder; the shadow WebView reads no file, so none is shipped. */
    private static final String PAGE2 = "file:///android_asset/Custompage867362/page2.html";

    private Custompage867362 screen;
    private WebView web;
    private WebViewClient client;

    private void open() {
        // setup() runs create through resume; idling lets posted work, such as the first load,
        // run.
        screen = Robolectric.buildActivity(Custompage867362.class).setup().get();
        ShadowLooper.idleMainLooper();
        web = (WebView) screen.findViewById(R.id.webView1);
        // The client the screen installed; the tests call its callbacks as WebView would.
        client = shadowOf(web).getWebViewClient();
    }

    /** What WebView hands its client when the user taps a link or a load fails. */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            // Only the start page counts as the main frame, so any other URL passed here looks
            // like a subresource of it.
            public boolean isForMainFrame() { return PAGE.equals(url); }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** The user taps a link; true when the app took it away from the WebView. */
    private boolean tap(String url) {
        // Returns the client's answer: false keeps the link in the WebView, true means the app
        // handled it.
        return client.shouldOverrideUrlLoading(web, request(url));
    }

    private MenuItem refreshItem() {
        // The refresh item lives on the toolbar's menu.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void thePageOpensLoadsItsOwnPagesRefreshesAndGoesBack() {
        open();
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals("Web Page", screen.getSupportActionBar().getTitle());
        assertEquals(PAGE, shadowWeb.getLastLoadedUrl());

        // The shadow keeps no history of its own, so each page is pushed by hand to let Back work
        // later.
        shadowWeb.pushEntryToHistory(PAGE);
        client.onPageStarted(web, PAGE, null);
        // The refresh action view is expanded while the page loads and collapsed when it finishes.
        assertTrue(refreshItem().isActionViewExpanded());
        client.onPageFinished(web, PAGE);
        assertFalse(refreshItem().isActionViewExpanded());

        // Another page of the asset folder stays in the WebView.
        assertFalse(tap(PAGE2));
        shadowWeb.pushEntryToHistory(PAGE2);
        client.onPageStarted(web, PAGE2, null);
        client.onPageFinished(web, PAGE2);
        // Refresh reloads the current page, so the last loaded URL becomes PAGE2.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(PAGE2, shadowWeb.getLastLoadedUrl());

        // With two history entries, Back is handled by going back in the WebView rather than
        // closing the screen.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowWeb.getGoBackInvocations());

        // Starts true, so the assertion below proves that the callback ran with allow set to
        // false.
        final boolean[] allowed = {true};
        shadowWeb.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com",
                new GeolocationPermissions.Callback() {
                    public void invoke(String origin, boolean allow, boolean retain) {
                        allowed[0] = allow;
                    }
                });
        assertFalse(allowed[0]);
    }

    @Test
    public void theNavigationPageExtraOpensThatPageOfTheFolder() {
        // The extra is a path inside the folder; "/page2.html" gives PAGE2.
        Intent intent = new Intent(AppHost.app(), Custompage867362.class)
                .putExtra("com.mivorio.dev455392.app971171.NAVIGATION_PAGE", "/page2.html");
        Custompage867362 page = Robolectric.buildActivity(Custompage867362.class, intent).setup().get();
        assertEquals(PAGE2, shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void eachKindOfLinkGoesToItsApp() {
        open();
        // Web links stay in the WebView.
        assertFalse(tap("https://www.example.com/"));
        // Each row holds the link, the expected intent action and the expected data once decoded.
        String[][] links = {
                {"tel:+1 555-0100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
                {"geo:0,0?q=Main+Street", Intent.ACTION_VIEW, "geo:0,0?q=Main+Street"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
                {"mivorio://open", Intent.ACTION_VIEW, "mivorio://open"},
                {"spotify:track:1", Intent.ACTION_VIEW, "spotify:track:1"}};
        for (String[] link : links) {
            // True means the client handled the link by starting an activity, which is read next
            // from the shadow application.
            assertTrue(link[0], tap(link[0]));
            Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            // Compared after decoding; the dial row expects the spaces removed from the number.
            assertEquals(link[0], link[2], Uri.decode(started.getDataString()));
        }

        // A download is handed to a viewer activity chosen by its MIME type.
        shadowOf(web).getDownloadListener().onDownloadStart("https://www.example.com/a.pdf", "", "",
                "application/pdf", 10);
        Intent viewer = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
    }

    @Test
    public void withNoAppForALinkItsToastIsShown() {
        open();
        // From here startActivity fails when no activity resolves, so each link below finds no app
        // and the client shows a toast instead.
        shadowOf(AppHost.app()).checkActivities(true);
        // Each row holds the link and the toast it should show; the custom scheme's message names
        // the link itself.
        String[][] links = {
                {"tel:+15550100", "No dialer is available."},
                {"mailto:info@example.com", "No email app is set up."},
                {"geo:0,0?q=Main+Street", "No app found to open this location."},
                {"market://details?id=x", "No app store found to open this link."},
                {"vnd.youtube:abc", "No app found to open this link."},
                {"mivorio://open", "Failed to open mivorio://open"},
                {"spotify:track:1", "No app found to open this link."}};
        for (String[] link : links) {
            // The link still counts as handled even though no app opened it.
            assertTrue(link[0], tap(link[0]));
            assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
        }

        shadowOf(web).getDownloadListener().onDownloadStart("https://www.example.com/a.pdf", "", "",
                "application/pdf", 10);
        // A download with no viewer gets the generic message.
        assertEquals("No app found to open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedPageOffersRetryAndAFailedImageDoesNot() {
        open();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // A load of the start page is in progress.
        client.onPageStarted(web, PAGE, null);
        client.onReceivedError(web, request("https://www.example.com/logo.png"), error);
        // A failed image shows no dialog and leaves the page loaded.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        client.onReceivedError(web, request(PAGE), error);
        // A main-frame failure blanks the WebView and shows a dialog.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button retries; after idling, the start page is loaded again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }
}
