/*
 * Runs the LinkedIn client's whole flow under Robolectric against a local LinkedInServer on port
 * 443: the authorization code in a web view, the code-for-token exchange, the profile and a share.
 * The test acts as the browser: it reads the URL the client loaded, lets LinkedInServer.follow
 * produce the redirect and hands that redirect to the web view's client. Every callback stores its
 * result in an AtomicReference, and await runs the main looper until one arrives.
 */
package com.albeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alsator.p865.globals.Globals;

import java.net.BindException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import linkedin.LinkedInServer;

/** The LinkedIn client against the sign-in stand-in; the test plays the browser. */
@RunWith(RobolectricTestRunner.class)
public class LinkedInHttpClientTest {
    private LinkedInServer _server;
    private Activity _activity;
    private LinkedInHttpClient _client;

    @Before
    public void startServer() throws Exception {
        // Built with the app's own client id and secret, so the client's requests match what the
        // server expects.
        _server = new LinkedInServer(Globals.linkedInClientId(), Globals.linkedInClientSecret());
        _server.setProfileField("email-address", "dana@example.org");
        _server.setPicture(LinkedInServer.createPicture(40, 0x3366cc));
        // Another test run may hold port 443 for a while.
        for (long end = System.currentTimeMillis() + 120000; ; ) {
            try {
                // Retries every 500 ms for up to 120 seconds, then fails the test.
                _server.start(443);
                break;
            } catch (BindException e) {
                assertTrue("port 443 stays taken", System.currentTimeMillis() < end);
                Thread.sleep(500);
            }
        }
        LinkedInServer.trustCertificate();
        // A real activity gives the client a content view to add its web view to.
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        _client = new LinkedInHttpClient(new LinkedInApplication(Globals.linkedInFallbackURL(), Globals.linkedInClientId(),
                Globals.linkedInClientSecret(), Globals.linkedInPermissions()), _activity);
    }

    @After
    public void stopServer() {
        _server.stop();
    }

    @Test
    public void getsACodeATokenAProfileAndShares() throws Exception {
        // With null, the redirect is left as it is and the call returns the code.
        String code = signIn(null);
        String token = accessToken(code);
        assertNotNull(token);

        AtomicReference<Object> profile = new AtomicReference<>();
        _client.getProfile(token, Globals.linkedInProfileFields(), new LinkedInProfileListener() {
            public void onSuccess(LinkedInProfile result) { profile.set(result); }
            public void onFailure(String error) { profile.set(error); }
        });
        await(profile);
        assertEquals("dana@example.org", ((LinkedInProfile) profile.get()).getMail());
        // The profile's picture URL must be the server's PICTURE_URL constant.
        assertEquals(LinkedInServer.PICTURE_URL, ((LinkedInProfile) profile.get()).getPictureUrl());

        assertEquals("shared", share(token));
        assertEquals(1, _server.getShares().size());
        // The share body is checked as JSON text for its comment and its submitted-url.
        assertTrue(_server.getShares().get(0).contains("\"comment\":\"At the Demo Conference\""));
        assertTrue(_server.getShares().get(0).contains("\"submitted-url\":\"https://www.example.org/event\""));
    }

    @Test
    public void refusesAForeignStateAUsedCodeAndAStrangeToken() throws Exception {
        AtomicReference<String> outcome = new AtomicReference<>();
        // Replacing the redirect's state must end in onFailure with this message.
        signIn(outcome);
        assertEquals("failure: State does not match.", outcome.get());

        String code = signIn(null);
        assertNotNull(accessToken(code));
        // A code that has already been exchanged must not yield a second token.
        assertNull(accessToken(code));
        // An unknown token makes the share fail with "401".
        assertEquals("401", share("not-a-token"));
    }

    /** Signs in in the client's web view; with an outcome given, the redirect's state is tampered with. */
    private String signIn(AtomicReference<String> tampered) throws Exception {
        // A tampered run writes into the caller's reference, so the caller can read the failure.
        AtomicReference<String> outcome = tampered != null ? tampered : new AtomicReference<>();
        _client.getAuthorizationCode(new LinkedInAuthorizationListener() {
            public void onSuccess(String code) { outcome.set(code); }
            public void onCancel() { outcome.set("cancel"); }
            public void onFailure(String error) { outcome.set("failure: " + error); }
        });
        ViewGroup content = _activity.findViewById(android.R.id.content);
        // The client's web view is taken to be the last child added to the content view.
        WebView webView = (WebView) content.getChildAt(content.getChildCount() - 1);
        String redirect = LinkedInServer.follow(shadowOf(webView).getLastLoadedUrl());
        assertTrue(redirect.startsWith(Globals.linkedInFallbackURL()));
        if (tampered != null) {
            redirect = redirect.replaceAll("state=[^&]*", "state=other");
        }
        // The client must claim the redirect; it then removes its web view from the layout.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        assertEquals(null, webView.getParent());
        // No await here: the listener has already been called while the redirect was handled.
        return outcome.get();
    }

    private String accessToken(String code) {
        AtomicReference<String> token = new AtomicReference<>();
        AtomicReference<Object> done = new AtomicReference<>();
        _client.getAccessToken(code, new LinkedInAccessListener() {
            // On success, done is set to true so that await ends; on failure it holds the error,
            // and the returned token stays null.
            public void onSuccess(String accessToken) { token.set(accessToken); done.set(true); }
            public void onFailure(String error) { done.set(error); }
        });
        await(done);
        return token.get();
    }

    private String share(String token) {
        AtomicReference<Object> done = new AtomicReference<>();
        LinkedInShare share = new LinkedInShare("At the Demo Conference", 1,
                new LinkedInShareImage("https://www.example.org/event", "Demo Conference", "The event"));
        _client.share(share, token, new LinkedInShareListener() {
            public void onSuccess() { done.set("shared"); }
            public void onFailure(String error) { done.set(error); }
        });
        await(done);
        // Either "shared" or the error passed to onFailure.
        return (String) done.get();
    }

    private static void await(AtomicReference<?> result) {
        // Waits up to 20 seconds, polling every 20 ms and running the main looper so that
        // callbacks posted there are delivered.
        long end = System.currentTimeMillis() + 20000;
        while (result.get() == null) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
