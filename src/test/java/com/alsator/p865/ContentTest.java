/*
 * Logs in with the bundled demo project and walks its screens as a person would, checking what
 * each container shows and where it leads. The areas covered are folders, sessions, speakers and
 * abstracts, category-gated text, links that open containers, dashboard tabs or other apps,
 * resource downloads and failed fetches, the map's HTML, websites with personalized URLs, the tab
 * menu, search and the feed. Navigation goes through open() and back(), each followed by half a
 * second on the looper's clock so transitions and timers settle. Checks read the Model's stack top
 * or the shown view tree. The private helpers scroll to text, search views depth-first, take
 * started intents and read private fields of the current template by reflection.
 */
package com.alsator.p865;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerAbstract;
import com.alsator.p865.valueObjects.ContainerAbstracts;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerContent;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerMoments;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerSearch;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerSpeaker;
import com.alsator.p865.valueObjects.ContainerTimeline;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.view.styles.Styles;
import com.alsator.p865.view.templates.ContainerPreviewBaseTemplate;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The bundled project after login, its screens, links, resources, map, websites and search. */
public class ContentTest extends AppTestCase {

    @Test
    public void landingPageListsTheBundledProjectAfterLogin() {
        logIn();
        assertTrue(top() instanceof ContainerContent);
        // The landing container has the identifier en, and opening the welcome entry and going
        // back must return to it. The project's two style colors are checked as exact RGB values.
        assertEquals("en", top().getIdentifier());
        for (String text : new String[] {"Demo Conference", "Hello Dana, welcome to the Demo Conference.", "Program", "Speakers", "Links"}) {
            assertNotNull(text, reveal(text));
        }
        assertEquals(Color.rgb(30, 77, 140), Styles.color1());
        assertEquals(Color.rgb(242, 169, 0), Styles.color2());

        open("Hello Dana, welcome to the Demo Conference.");
        assertEquals("Welcome", top().getTitle());
        assertNotNull(findText("Hello Dana, welcome to the Demo Conference."));
        back();
        assertEquals("en", top().getIdentifier());
    }

    @Test
    public void galleryWithoutImagesIsListed() {
        logIn();
        // The gallery's children are emptied in the model. Scrolling until Floor plan shows then
        // checks that the gallery still has a preview entry among the shown views.
        for (Object child : top().getChildren()) {
            if ("gallery".equals(((ContainerBase) child).getIdentifier())) {
                ((ContainerBase) child).getChildren().clear(); // its images were taken out of the project
            }
        }
        reveal("Floor plan");
        assertNotNull(preview("gallery"));
    }

    @Test
    public void contentTaggedWithACategoryShowsOnlyForUsersOfThatCategory() {
        logIn();
        open("About");
        assertNotNull(findText("Organized by Example Ltd."));
        assertNull(findText("Set-up starts at 7:00."));
        back();
        // Metadata id 15 is set on the user directly and the looper idled. The next opening of
        // About must then show the paragraph that was hidden before.
        model().getUser().setValueForMetadata("Press###Exhibitor", 15); // as a profile refresh sets it
        idle();
        open("About");
        assertNotNull(findText("Set-up starts at 7:00."));
    }

    @Test
    public void foldersSessionsSpeakersAndAbstractsOpen() {
        logIn();
        open("Program");
        open("Opening keynote");
        assertTrue(top() instanceof ContainerSession);
        assertNotNull(findText("The future of conferences."));
        open("Anna Example");
        assertTrue(top() instanceof ContainerSpeaker);
        assertNotNull(findText("Hands-on workshop"));
        // Three levels were opened (folder, session, speaker), so three back() calls return to the
        // landing page before the abstracts folder.
        back(); back(); back();
        open("Abstracts");
        open("Abstract: Open data at events");
        assertTrue(top() instanceof ContainerAbstract);
        assertNotNull(findText("How open data helps visitors of the keynote."));
    }

    @Test
    public void linksOfEachKindReachTheirTargets() {
        logIn();
        // Each link kind is checked by where it lands: the profile, the dashboard with a chosen
        // start tab, the abstracts list, moments with one child, a container found by identifier,
        // a maps URL with six-decimal coordinates, an external URL, and the logout confirmation.
        // Links that start another app leave Links on top, so no back() follows them.
        open("Links");
        open("My profile");
        assertTrue(top() instanceof ContainerProfile);
        back();
        open("My QR code");
        assertEquals(ContainerDashboard.Tabs.QRCode, ((ContainerDashboard) top()).getTabVisibleAtStart());
        back();
        open("My bookmarks");
        assertEquals(ContainerDashboard.Tabs.Likes, ((ContainerDashboard) top()).getTabVisibleAtStart());
        back();
        open("All abstracts");
        assertTrue(top() instanceof ContainerAbstracts);
        back();
        open("Moments");
        assertTrue(top() instanceof ContainerMoments);
        assertEquals(1, top().getChildren().size());
        back();
        open("Go to the program");
        assertEquals("program", top().getIdentifier());
        back();
        open("Where is it?");
        assertEquals("http://maps.google.com/maps?q=48.140000,11.570000", startedIntent().getDataString());
        open("Organizer's site");
        assertEquals("http://www.example.org/", startedIntent().getDataString());
        open("Log out");
        assertEquals(getString(R.string.ProfileLogoutConfirmText), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void phonePdfAndLocationContainersOpenOtherApps() {
        logIn();
        open("Hotline");
        // With no line number on the TelephonyManager shadow, Hotline must start nothing. Once one
        // is set, the ACTION_CALL carries the container's own number, not the line number that was
        // set.
        assertNull("no phone line, no call", shadowOf(_activity).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("+4989000");
        open("Hotline");
        Intent call = startedIntent();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("+49891234567", call.getData().getSchemeSpecificPart());
        open("Program (PDF)");
        Intent pdf = startedIntent();
        assertEquals("application/pdf", pdf.getType());
        // The PDF goes out through a content URI of the app's provider, typed application/pdf.
        assertTrue(pdf.getDataString().startsWith("content://com.alsator.p865.provider/"));
        open("Venue");
        assertEquals("http://maps.google.com/maps?q=48.140000,11.570000", startedIntent().getDataString());
    }

    @Test
    public void missingResourceIsDownloadedAndItsPreviewRefreshes() throws Exception {
        logIn();
        File file = new File(Globals.directoryFiles(), "c0ffee01");
        // The wait requires both an empty missing-resource list and the file on disk. The file
        // must match the backend's stub byte for byte, and the banner preview must already hold a
        // drawable.
        waitFor(() -> model().getProject().getMissingResources().isEmpty() && file.exists());
        assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/backend/resources/c0ffee01.png").toPath()), Files.readAllBytes(file.toPath())));
        ImageView banner = find(preview("banner"), ImageView.class);
        assertNotNull("the banner shows the downloaded image", banner.getDrawable());
    }

    @Test
    public void resourceThatCannotBeFetchedStaysMissingUntilTheNextLoad() throws Exception {
        logIn();
        File file = new File(Globals.directoryFiles(), "c0ffee01");
        waitFor(file::exists);
        // With the backend stopped and the file deleted, setting a new timestamp starts a load
        // whose fetch fails. That leaves exactly one missing resource and no file.
        BackendServer.stop();
        assertTrue(file.delete());
        model().getProject().setTimestamp(1); // a newer version of the project is loaded
        waitFor(() -> model().getRequests().isEmpty());
        assertEquals(1, model().getProject().getMissingResources().size());
        assertFalse(file.exists());
        String backend = System.getProperty("p865.backend");
        BackendServer.start(Integer.parseInt(backend.substring(backend.lastIndexOf(':') + 1, backend.length() - 1)));
        model().getProject().setTimestamp(2);
        waitFor(() -> model().getProject().getMissingResources().isEmpty() && file.exists());
    }

    @Test
    public void projectWithoutALanguageIsLoadedToTheEnd() throws Exception {
        logIn();
        // The project data file is replaced with a root that holds only a Program folder and no
        // language container, before a newer load is started.
        Files.write(model().getProject().getFilePathDataXML().toPath(), "<Container Type=\"Root\" Id=\"root\" Version=\"1\"><Container Type=\"Folder\" Id=\"program\" Title=\"Program\"/></Container>".getBytes("UTF-8"));
        model().getProject().setTimestamp(1); // a newer version of the project is loaded
        assertEquals(1, model().getProject().getTimestamp()); // the load's last step restores it
    }

    @Test
    public void mapShowsThePlanWithItsPin() {
        logIn();
        open("Floor plan");
        WebView web = find(decor(), WebView.class);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // The map arrives as HTML loaded with a base URL. The plan is a 240 by 160 pixel div with
        // the plan image as its background, and the pin is an absolutely placed img at left 112
        // and top 72.
        assertTrue(html, html.contains("width:240px; height:160px; background-image:url('3a9f0001')"));
        assertTrue(html, html.contains("<img src=\"3a9f0002\" style=\"position:absolute; left:112px; top:72px\"/>"));
    }

    @Test
    public void websiteIsShownAndSentToTheUser() {
        logIn();
        open("Event website");
        assertTrue(top() instanceof ContainerWebsite);
        // WebsiteSend must end with the ContainerSendDialogMessage toast. It is awaited because
        // the request answers off the main thread.
        assertEquals("http://www.example.org/event", shadowOf(find(decor(), WebView.class)).getLastLoadedUrl());
        click(R.string.WebsiteSend);
        waitFor(() -> getString(R.string.ContainerSendDialogMessage).equals(ShadowToast.getTextOfLatestToast()));
        back();
        open("Feedback");
        // The feedback site's URL gets the user's identifier and p=demo appended to its own query.
        String personalized = "https://feedback.example.org/form?u=" + model().getUser().getIdentifier() + "&p=demo";
        assertEquals(personalized, shadowOf(find(decor(), WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void tabMenuOpensQAndAAndPollingPages() throws Exception {
        logIn();
        tapMenu(R.string.TabBarMenuQAndA);
        assertEquals(getString(R.string.WebsiteTitleQAndA), top().getTitle());
        String personal = "&u=" + model().getUser().getIdentifier() + "&p=demo";
        // Both menu entries open website containers whose URLs carry the event parameter followed
        // by the same user suffix as the feedback site.
        assertEquals("https://qanda.example.org/?event=demo" + personal, shadowOf(find(decor(), WebView.class)).getLastLoadedUrl());
        tapMenu(R.string.TabBarMenuPolling);
        assertEquals(getString(R.string.WebsiteTitlePolling), top().getTitle());
        assertEquals("https://polling.example.org/?event=demo" + personal, shadowOf(find(decor(), WebView.class)).getLastLoadedUrl());
    }

    @Test
    public void searchFromTheInputAndFromTheNavigationBar() throws Exception {
        logIn();
        type(find(decor(), EditText.class), "ke");
        // tappable() climbs to the clickable ancestor, because the text view itself does not carry
        // the button's enabled state.
        assertFalse("fewer than 3 characters", tappable(getString(R.string.SearchInputButton)).isEnabled());
        type(find(decor(), EditText.class), "keynote");
        click(R.string.SearchInputButton);
        assertTrue(top() instanceof ContainerSearch);
        assertEquals(Arrays.asList("session_keynote"), childIds());
        back();
        ((View) field(template(), "_buttonSearch")).performClick();
        advance(500);
        type(find(decor(), EditText.class), "zzzz");
        assertNotNull(findText(getString(R.string.SearchNoResults)));
        type(find(decor(), EditText.class), "an");
        assertTrue(top().getChildren().isEmpty());
        // Dropping back to two characters clears the results without showing the no-results text.
        assertNull("no verdict under 3 characters", findText(getString(R.string.SearchNoResults)));
        type(find(decor(), EditText.class), "anna");
        // A four-character query matches across kinds: one abstract and two sessions, listed in
        // this order.
        assertEquals(Arrays.asList("abstract_1", "session_keynote", "session_workshop"), childIds());
        assertNull(findText(getString(R.string.SearchNoResults)));
        open("Abstract: Open data at events");
        assertTrue(top() instanceof ContainerAbstract);
    }

    @Test
    public void feedListsTheEntriesWhoseTimeHasCome() {
        logIn();
        click(R.string.TabBarFeed);
        advance(500);
        assertTrue(top() instanceof ContainerTimeline);
        // Only the news entry whose time has come is listed.
        assertEquals(Arrays.asList("news_doors_show"), childIds());
        assertNotNull(findText("News"));
        assertNotNull(findText("The doors are open: get your badge at the entrance."));
        ContainerBase feed = top();
        click(R.string.TabBarFeed);
        // Tapping the feed tab again must keep the same container on top instead of pushing
        // another. The overview tab then returns to the en landing page.
        assertSame("the feed is not opened on itself", feed, top());
        click(R.string.TabBarOverview);
        advance(500);
        assertEquals("en", top().getIdentifier());
    }

    //region Helpers: scroll to and tap entries as a person would, look at views
    /** Scrolls the screen until the entry shows, taps it and lets the screen settle. */
    private void open(String text) {
        // click() scrolls again but finds the text already shown. The half second that follows
        // lets the pushed screen build.
        reveal(text);
        click(text);
        advance(500);
    }

    private View tappable(String text) {
        // Climbs from the shown text view to its first clickable ancestor, whose enabled state the
        // search test checks.
        View view = findText(text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The list entry (preview template) that shows the container with this identifier. */
    private View preview(String identifier) {
        // Matches by the container each preview template holds, not by its text. The result is
        // null when no shown preview holds that identifier.
        for (ContainerPreviewBaseTemplate view : findViews(ContainerPreviewBaseTemplate.class)) {
            if (identifier.equals(view.getContainer().getIdentifier())) {
                return view;
            }
        }
        return null;
    }

    private void back() {
        // The activity's back press pops the stack, and the half second lets the transition finish
        // before the next check.
        _activity.onBackPressed();
        advance(500);
    }

    private void tapMenu(int title) throws Exception {
        ((View) field(template(), "_barTabButtonMenu")).performClick();
        advance(1000);
        click(title);
        advance(1000);
    }

    /**
     * Unlike the base type(), this takes the field itself, for inputs picked by position and not
     * by hint.
     */
    private void type(EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        idle();
    }

    private Intent startedIntent() {
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so each
        // call checks a new start.
        Intent intent = shadowOf(_activity).getNextStartedActivity();
        assertNotNull("an app was started", intent);
        return intent;
    }

    /**
     * Identifiers of the stack top's children in list order, for comparing with expected lists.
     */
    private java.util.List<String> childIds() {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (Object child : top().getChildren()) {
            ids.add(((ContainerBase) child).getIdentifier());
        }
        return ids;
    }

    /** The window's decor view, the root of all that is shown. */
    private View decor() {
        return _activity.getWindow().getDecorView();
    }

    private Object template() throws Exception {
        // The content view's first child holds the current template in a private field named
        // _template.
        return field(((ViewGroup) _activity.findViewById(android.R.id.content)).getChildAt(0), "_template");
    }

    private static Object field(Object object, String name) throws Exception {
        // The loop walks up the class hierarchy because getDeclaredField sees only the fields
        // declared on that exact class. NoSuchFieldException is thrown once every superclass has
        // been tried.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The first shown view of this type, the topmost screen first. */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            // Children are searched from last to first because later children draw above earlier
            // ones, so a view on the topmost screen is found before one under it.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
    //endregion
}
