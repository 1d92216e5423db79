/*
 * Drives the app's scanning and beacon features through Robolectric. Each scan test logs in, opens
 * the scan entry of the tab bar's interaction menu, answers the camera permission and feeds a
 * generated QR image to CaptureActivity. It then checks which container is on top or which badge
 * the profile shows. scan uses startedScanner to take the intent the app launched and writes the
 * QR frame to a temporary PNG. It passes that file's path through a system property and hands
 * CaptureActivity's result back to the main activity. The @After step clears that property and
 * reports the lounge beacon out of range, so state held in BeaconScanner's shared instance and in
 * system properties does not reach the next test.
 */
package com.alsator.p865;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.view.controls.GameBadgeView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import beacons.BeaconScanner;

public class DevicesTest extends AppTestCase {
    /**
     * Identifier of the beacon whose entry posts the lounge notification. The test and the reset
     * step both pass it with the numbers 1 and 2, so every call refers to the same beacon.
     */
    private static final String LoungeBeacon = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    @After
    public void resetDevices() {
        // Runs after every test, because BeaconScanner is reached through getShared and would
        // otherwise carry the in-range state into the next test.
        BeaconScanner.getShared().setBeaconInRange(LoungeBeacon, 1, 2, false);
        // Removes the frame path that scan sets, so a later CaptureActivity cannot pick up a file
        // written by an earlier test.
        System.clearProperty(CaptureActivity.FRAME_PROPERTY);
    }

    @Test
    public void scanningAWebAddressOpensTheWebsiteTitledScan() throws Exception {
        logIn();
        tapScan();
        answerPermission(true);
        scan("https://www.example.org/scanned");
        assertTrue(top() instanceof ContainerWebsite);
        assertEquals("https://www.example.org/scanned", ((ContainerWebsite) top()).getPath());
        // The website container takes its title from the scan menu entry, not from the scanned
        // address.
        assertEquals(getString(R.string.TabBarMenuScan), top().getTitle());
    }

    @Test
    public void scanningAnIdentifierOpensThatContainer() throws Exception {
        logIn();
        tapScan();
        answerPermission(true);
        // A scanned text that is not a web address is looked up as a container identifier; this
        // one resolves to the workshop session.
        scan("session_workshop");
        assertTrue(top() instanceof ContainerSession);
        assertEquals("Hands-on workshop", top().getTitle());
    }

    @Test
    public void fiveScannedCodesEarnTheGoldCodebreakerBadge() throws Exception {
        logIn();
        // Five scans with distinct codes, GUEST-0001 to GUEST-0005.
        for (int i = 1; i <= 5; i++) {
            tapScan();
            // Once granted, the camera permission is not asked again, so only the first pass
            // answers it.
            if (i == 1) answerPermission(true);
            scan("GUEST-000" + i);
        }
        // Waits until no request is in flight, so every scan has reached the server before the
        // restart.
        waitFor(() -> model().getRequests().isEmpty());
        _controller.pause().stop();
        _controller.restart().resume(); // the games are synced on resume
        // A second wait lets the sync started by the resume finish before the badge is read.
        waitFor(() -> model().getRequests().isEmpty());
        click(R.string.TabBarProfile);
        ((ContainerDashboard) top()).getCommandArchievements().execute(null);
        idle();
        GameBadgeView badge = findViews(GameBadgeView.class).get(0);
        assertEquals(getString(R.string.GamesNameCodebreaker) + "\n" + getString(R.string.GamesBadgeGold), badge.getLabelText().getText().toString());
        // Checks the image by the resource Robolectric records it was created from; the gold
        // codebreaker badge uses badge_qrcode_3.
        assertEquals(R.drawable.badge_qrcode_3, shadowOf(badge.getViewImage().getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutCameraPermissionNoScannerStarts() throws Exception {
        logIn();
        tapScan();
        // The app asks for the camera permission before it starts any scanner.
        assertEquals(Manifest.permission.CAMERA, shadowOf(_activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(false);
        // After a denial, no intent for CaptureActivity has been started.
        assertNull(startedScanner());
    }

    @Test
    public void enteringTheLoungeBeaconPostsItsNotificationOnce() throws Exception {
        logIn();
        NotificationManager manager = (NotificationManager) _activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reporting the beacon in range and idling the looper posts exactly one notification.
        BeaconScanner.getShared().setBeaconInRange(LoungeBeacon, 1, 2, true);
        idle();
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Welcome to the lounge!", shadowOf(notifications.get(0)).getContentText().toString());

        // Clears the posted notifications, then leaves and re-enters the beacon's range. The
        // re-entry must post nothing, so the lounge notification appears once.
        manager.cancelAll();
        BeaconScanner.getShared().setBeaconInRange(LoungeBeacon, 1, 2, false);
        BeaconScanner.getShared().setBeaconInRange(LoungeBeacon, 1, 2, true);
        idle();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    /** Taps the middle tab-bar button (the interaction menu), then Scan in it. */
    private void tapScan() {
        // Finds the tab bar two levels above the overview label, which assumes the label's parent
        // is its tab button and that button's parent is the bar.
        ViewGroup tabBar = (ViewGroup) findText(getString(R.string.TabBarOverview)).getParent().getParent();
        // Child index 2 is the third button, the middle one; the bar's layout order decides which
        // button this is.
        tabBar.getChildAt(2).performClick();
        idle();
        click(R.string.TabBarMenuScan);
    }

    /** The scanner's intent among the activities the app started since the last call, or null. */
    private Intent startedScanner() {
        // Each getNextStartedActivity call removes one intent from Robolectric's queue, so intents
        // skipped here are also gone for later calls.
        for (Intent intent; (intent = shadowOf(_activity).getNextStartedActivity()) != null; ) {
            // Intents without an explicit component are skipped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(CaptureActivity.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Shows the scanner stand-in a QR code of the text and hands its result back to the app. */
    private void scan(String text) throws Exception {
        // Must follow tapScan and a granted permission, so that the app has started the scanner.
        Intent intent = startedScanner();
        // Encodes the text as a QR matrix of 200 by 200 modules' worth of pixels.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        File frame = File.createTempFile("frame", ".png");
        // The file is deleted when the JVM exits, so frames from many scans do not pile up.
        frame.deleteOnExit();
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Set bits become black pixels (0) and unset bits become white ones (0xffffff).
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
            }
        }
        ImageIO.write(image, "png", frame);
        // The frame path goes to CaptureActivity through FRAME_PROPERTY, which resetDevices clears
        // again.
        System.setProperty(CaptureActivity.FRAME_PROPERTY, frame.getPath());
        // Only create() is run, and the result is read right after it, so the scanner has to set
        // its result while it is being created.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).create().get();
        // Delivers the scanner's result code and intent to the main activity, as if the launched
        // activity had finished.
        shadowOf(_activity).receiveResult(intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        idle();
    }
}
