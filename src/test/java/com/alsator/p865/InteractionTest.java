/*
 * End-to-end tests of agenda, likes, shares, games, the action queue and the dashboard, each
 * driving MainActivity through the shared helpers. To check what the server kept, a test calls
 * reinstall. That helper destroys the activity, deletes the database, clears shared preferences
 * and files, then starts again and logs in, so anything still present afterwards came from the
 * server. settle and resume move the app's timers and lifecycle forward until no request is
 * pending. actionsStored counts the queued actions directly in the app's SQLite file. beforeStart
 * registers three plain-text share targets with the package manager, so the share picker has
 * entries.
 */
package com.alsator.p865;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.database.sqlite.SQLiteDatabase;

import com.alsator.p865.valueObjects.ContainerArchievements;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerSession;

import com.alsator.p865.globals.Games;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.net.URI;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Agenda, likes, shares, games, actions and the dashboard, against the backend stand-in. */
public class InteractionTest extends AppTestCase {

    /** Twitter, Facebook and Messenger are installed, so sharing has somewhere to go. */
    @Override
    protected void beforeStart() {
        // Each package gets an activity named ShareActivity that answers plain-text intents.
        for (String app : new String[] { "com.twitter.android", "com.facebook.katana", "com.facebook.orca" }) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app;
            info.activityInfo.name = app + ".ShareActivity";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent().setType("text/plain"), info);
        }
    }

    @Test
    public void agendaIsKeptOnTheServerAndFilteredByDay() throws Exception {
        logIn();
        // Adds the keynote, goes back, adds the workshop and removes it again; settle lets each
        // change reach the server before the next one.
        click("Program");
        click("Opening keynote");
        click(R.string.SessionAgendaAdd);
        _activity.onBackPressed();
        click("Hands-on workshop");
        click(R.string.SessionAgendaAdd);
        settle();
        click(R.string.SessionAgendaRemove);
        settle();
        // After removal the button offers Add again.
        assertNotNull(findText(getString(R.string.SessionAgendaAdd)));

        // After reinstall only server data remains: the keynote is still on the agenda, while the
        // removed workshop is not.
        reinstall();
        click(R.string.TabBarProfile);
        click(R.string.DashboardTabTitleSessions);
        assertNotNull(findText("Opening keynote"));
        assertNull(findText("Hands-on workshop"));

        click(R.string.TabBarOverview);
        click("Program");
        click("Hands-on workshop");
        click(R.string.SessionAgendaAdd);
        click(R.string.TabBarProfile);
        click(R.string.DashboardTabTitleSessions);
        assertNotNull(findText("Opening keynote"));
        // Selecting the other day's tab shows only that day's sessions: the workshop appears and
        // the keynote does not.
        click("Fri, 1/2");
        assertNotNull(findText("Hands-on workshop"));
        assertNull(findText("Opening keynote"));
    }

    @Test
    public void likeComesBackFromTheServerAndUnlikeRemovesIt() throws Exception {
        logIn();
        click("Abstracts");
        click("Abstract: Open data at events");
        click(R.string.AbstractLikeAdd);
        settle();
        // Liking and settling gives a like count of 1.
        assertEquals(1, top().getLikesCount());

        reinstall();
        click("Abstracts");
        click("Abstract: Open data at events");
        // The count of 1 survives reinstall, so it was read back from the server.
        assertEquals(1, top().getLikesCount());
        click(R.string.AbstractLikeRemove);
        settle();
        assertEquals(0, top().getLikesCount());
        assertNotNull(findText(getString(R.string.AbstractLikeAdd)));
        click(R.string.TabBarProfile);
        click(R.string.DashboardTabTitleLikes);
        // An unliked abstract leaves the dashboard's likes tab.
        assertNull(findText("Abstract: Open data at events"));
    }

    @Test
    public void shareOpensThePickerThenTwitterAndTheCountIsKeptOnTheServer() throws Exception {
        logIn();
        click("Program");
        click("Opening keynote");
        // Executing the share command opens a picker that lists the registered targets.
        top().getCommandShare().execute(null);
        idle();
        assertNotNull(findText(getString(R.string.SocialFacebook)));
        click(R.string.SocialTwitter);
        // Picking the SocialTwitter entry starts that package's activity with the hashtag as text
        // and closes the dialog.
        Intent intent = shadowOf(_activity).getNextStartedActivity();
        assertEquals("com.twitter.android", intent.getComponent().getPackageName());
        assertEquals("#democonf", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(model().getDialog());
        // The share count is already 1 right after the pick.
        assertEquals(1, top().getSharesCount());
        // Returning from the share app lets the queued share reach the server, and reinstall then
        // reads the count back.
        resume();

        reinstall();
        click("Program");
        click("Opening keynote");
        assertEquals(1, top().getSharesCount());
    }

    @Test
    public void sharesEarnPointsAndANewBadgeWhoseDialogAndTheDashboardOpenTheAchievements() throws Exception {
        logIn();
        click("Program");
        click("Opening keynote");
        shareToTwitter();
        resume();
        // One share earns no badge yet, so no dialog is shown.
        assertNull(model().getDialog());
        _activity.onBackPressed();
        click("Hands-on workshop");
        shareToTwitter();
        click("Ben Sample");
        shareToTwitter();
        resume();
        // After the third share's resume, the silver sharer badge dialog shows. Its achievements
        // button opens that screen and closes the dialog.
        assertNotNull(findText(getString(R.string.GamesNameShareContent) + "\n" + getString(R.string.GamesBadgeSilver)));
        click(R.string.UserArchievements);
        assertTrue(top() instanceof ContainerArchievements);
        assertNull(model().getDialog());
        // Three shares give 30 points, 10 each, the same per-share points as the rows the ranking
        // test inserts. The user is alone in the ranking and ranks first.
        assertEquals(Integer.valueOf(30), model().getUser().getGamePoints());
        assertEquals(Integer.valueOf(1), model().getUser().getGameRanking());
        // Game results are indexed by each game's ordinal in Games.games.
        assertEquals(Games.badges.BadgeSilver, model().getUser().getGameResults().get(Games.games.GameShareContent.ordinal()).getBadge());
        assertAchievementsShown();

        // The dashboard's achievements command leads to the same screen with the same content.
        _activity.onBackPressed();
        click(R.string.TabBarProfile);
        ((ContainerDashboard) top()).getCommandArchievements().execute(null);
        idle();
        assertAchievementsShown();
    }

    @Test
    public void aUserWithoutPointsRanksBelowTheDistinctTotalsOfTheOthers() throws Exception {
        logIn();
        click(R.string.TabBarProfile);
        // Waits until no request is pending, so the app's own database writes are done before the
        // test writes into the same file.
        waitFor(() -> model().getRequests().isEmpty());
        File path = RuntimeEnvironment.getApplication().getDatabasePath("p865.db");
        // Opens a second, read-write connection to the app's database file; try-with-resources
        // closes it before the app reads again.
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // two other users with one share each, as the games results store them
            database.execSQL("INSERT INTO GameResults (userId, gameId, count, badge, points) VALUES (2, 3, 1, 1, 10), (3, 3, 1, 1, 10)");
        }
        ((ContainerDashboard) top()).getCommandArchievements().execute(null);
        idle();
        // The two other users both have 10 points and the demo user has 0. The distinct totals are
        // 10 and 0, so the user ranks second, not third.
        assertEquals(Integer.valueOf(2), model().getUser().getGameRanking());
    }

    @Test
    public void actionsAreSentInBatchesOfFiveOrOnResumeAndDeletedOnceAnswered() throws Exception {
        logIn();
        resume();
        // resume has flushed everything, so the action queue starts empty.
        assertEquals(0, actionsStored());
        click("Program");
        click("Opening keynote");
        _activity.onBackPressed();
        _activity.onBackPressed();
        settle();
        // Opening the program and the session and pressing back twice leave four queued actions,
        // one short of a batch of five.
        assertEquals(4, actionsStored());
        click("Abstracts");
        settle();
        // Opening Abstracts adds a fifth action, which sends the batch; once it is answered, every
        // row is deleted.
        assertEquals(0, actionsStored());
    }

    @Test
    public void dashboardShowsTheOwnQRCodeItsTabsAndItsHeaderLeadsToTheProfile() throws Exception {
        logIn();
        click(R.string.TabBarProfile);
        ContainerDashboard dashboard = (ContainerDashboard) top();
        // Decodes the dashboard's QR image and expects the user's own code.
        assertEquals("DEMO-0001", decode(dashboard.getImageQRCode()));
        assertNotNull(findText(getString(R.string.DashboardTabTitleLikes)));
        assertNotNull(findText(getString(R.string.DashboardTabTitleSessions)));
        dashboard.getCommandArchievements().execute(null);
        idle();
        assertTrue(top() instanceof ContainerArchievements);
        _activity.onBackPressed();
        // Clicking the user's name in the dashboard header opens the profile.
        click("Dana Demo");
        assertTrue(top() instanceof ContainerProfile);
    }

    @Test
    public void changesMadeWhileTheServerIsUnreachableAreKeptAndSentOnceItAnswers() throws Exception {
        logIn();
        // Keeps the port from the server URL, so the server can be restarted at the address the
        // app already uses.
        int port = URI.create(System.getProperty("p865.backend")).getPort();
        // With the server down, the agenda add and the like cannot be sent, and they stay stored
        // even after a resume.
        BackendServer.stop();
        click("Program");
        click("Opening keynote");
        click(R.string.SessionAgendaAdd);
        click(R.string.TabBarOverview);
        click("Abstracts");
        click("Abstract: Open data at events");
        click(R.string.AbstractLikeAdd);
        resume();
        assertTrue(actionsStored() > 0);

        // Restarting on the same port and resuming sends the queue and empties it.
        BackendServer.start(port);
        resume();
        assertEquals(0, actionsStored());
        reinstall();
        click("Abstracts");
        click("Abstract: Open data at events");
        // After reinstall the abstract offers Remove, so the like did reach the server.
        assertNotNull(findText(getString(R.string.AbstractLikeRemove)));
        click(R.string.TabBarProfile);
        click(R.string.DashboardTabTitleSessions);
        assertNotNull(findText("Opening keynote"));
    }

    @Test
    public void aGuestCanNeitherKeepAnAgendaNorShare() throws Exception {
        walkWizard();
        click(R.string.LoginGuest);
        finishOnboarding();
        click("Program");
        click("Opening keynote");
        assertTrue(top() instanceof ContainerSession);
        // A guest sees neither agenda button, and the share command reports that it cannot
        // execute.
        assertNull(findText(getString(R.string.SessionAgendaAdd)));
        assertNull(findText(getString(R.string.SessionAgendaRemove)));
        assertFalse(top().getCommandShare().canExecute(null));
    }

    /**
     * Opens the picker and picks the SocialTwitter entry, without returning from the share app;
     * callers resume when they need the sync.
     */
    private void shareToTwitter() {
        top().getCommandShare().execute(null);
        idle();
        click(R.string.SocialTwitter);
    }

    /** The demo user, alone in the ranking, with 30 points and the silver sharer badge. */
    private void assertAchievementsShown() {
        assertTrue(top() instanceof ContainerArchievements);
        // 1/1 is the ranking, first of one user.
        assertNotNull(reveal("1/1"));
        assertNotNull(reveal("30"));
        assertNotNull(reveal(getString(R.string.GamesNameShareContent) + "\n" + getString(R.string.GamesBadgeSilver)));
    }

    /**
     * Counts the Actions rows through a separate read-only connection, which closes after each
     * count.
     */
    private static int actionsStored() {
        File path = RuntimeEnvironment.getApplication().getDatabasePath("p865.db");
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return (int) DatabaseUtils.queryNumEntries(database, "Actions");
        }
    }

    /**
     * Copies the pixels row by row (the stride equals the width) into an array for
     * RGBLuminanceSource. The QR reader throws if it finds no code.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        LuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** Lets the request threads answer and the app's timers run, until no request is left. */
    private void settle() {
        // Moves the clock 4500 ms forward so timed work starts, then waits for the requests that
        // work set off.
        advance(4500);
        waitFor(() -> model().getRequests().isEmpty());
    }

    /** The app goes to the background (another app was opened) and comes back. */
    private void resume() throws Exception {
        // a batch still in flight would make the resume's own sync wait for the next trigger
        waitFor(() -> model().getRequests().isEmpty());
        // Pause and stop, then restart and resume, run the lifecycle of leaving the app and coming
        // back; settle lets the resume's sync finish.
        _controller.pause().stop();
        _controller.restart().resume();
        settle();
    }

    /** The app is removed with its data, installed again and the same account logs in. */
    private void reinstall() throws Exception {
        // The activity is destroyed first, so its screens are gone before the database and
        // preferences are removed.
        _controller.pause().stop().destroy();
        Application app = RuntimeEnvironment.getApplication();
        app.deleteDatabase("p865.db");
        // Clears every preference file found in shared_prefs, named without .xml. list returns
        // null if the directory does not exist, and the loop then does nothing.
        String[] preferences = new File(app.getDataDir(), "shared_prefs").list();
        for (int i = 0; preferences != null && i < preferences.length; i++) {
            app.getSharedPreferences(preferences[i].replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
        }
        // Empties the files directory but keeps the directory itself.
        FileUtils.cleanDirectory(app.getFilesDir());
        // Denies the storage permission again, as on a fresh install.
        shadowOf(app).denyPermissions(Storage);
        // Builds a new activity and waits until a container is on top before logging in.
        _controller = Robolectric.buildActivity(MainActivity.class).setup();
        _activity = _controller.get();
        waitFor(() -> top() != null);
        logIn();
    }
}
