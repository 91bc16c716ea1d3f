/*
 * Robolectric tests of MainActivity through AppHost, which launches the activity, runs its looper,
 * and exposes the lines shown on screen, view texts and the running service. UsbPrinter attaches
 * or detaches a USB printer whose boolean argument is true where the tests expect a connection and
 * false where they expect a permission request. Each check polls with runUntil under a time limit,
 * and every test closes the host afterwards. The tests cover the start screen, discovery with and
 * without USB permission, attach and detach events, the capped permission retries and the restart
 * button.
 */
package com.android.psb.device.print.usb.KpPrinterServer4MINT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.AppHost;
import standin.EscPosPrinter;
import standin.UsbPrinter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
    }

    /** Answers a permission request as the system does: it fills the answer into the request's intent. */
    private void permissionAnswer(boolean granted) throws Exception {
        // Read by reflection from the activity; it exists only after the activity has asked for
        // permission, and sending it delivers the device and answer as extras.
        PendingIntent request = ReflectionHelpers.getField(host.activity(), "mPermissionIntent");
        request.send(app, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, UsbPrinter.device())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    @Test
    public void launchShowsScreenAndStartsForegroundService() {
        MainActivity activity = host.launch();

        // Index 1 is the second line shown on screen.
        assertEquals("Service Status: Off", host.screen().get(1));
        assertEquals("Ports: 9100 (Raw), 8080 (HTTP)", host.text(R.id.port_text));
        assertTrue(host.text(R.id.ip_address_text).startsWith("IP Address: "));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_restart_service).getVisibility());

        // The service starts asynchronously, so this polls for up to 5000 ms.
        assertTrue(host.runUntil(() -> host.service() != null, 5000));
        assertNotNull(shadowOf(host.service()).getLastForegroundNotification());
        assertTrue(host.runUntil(() -> host.screen().contains("Service started successfully"), 5000));
        assertEquals("Service Status: On", host.text(R.id.service_status_text));
    }

    @Test
    public void discoveryConnectsPermittedPrinterAndAsksOtherwise() {
        UsbPrinter.attach(app, true, null);
        host.launch();
        assertTrue(host.runUntil(() -> host.screen().contains("Printer connected: PELRIBEX A11"), 5000));
        assertTrue(host.screen().contains("Starting printer discovery..."));
        assertTrue(host.screen().contains("Found USB printer: " + UsbPrinter.DEVICE_NAME));
        // The private selection field shows whether discovery picked and connected the printer.
        PrinterItem item = ReflectionHelpers.getField(host.activity(), "mSelectedPrinterItem");
        assertTrue(item.mConnected);
        assertNotNull(item.mPrinter);
    }

    @Test
    public void discoveryWithoutPermissionConnectsNothing() {
        UsbPrinter.attach(app, false, null);
        host.launch();
        assertTrue(host.runUntil(() -> host.screen().contains("Printer discovery finished"), 5000));
        assertTrue(host.screen().contains("Found USB printer: " + UsbPrinter.DEVICE_NAME));
        // Without permission nothing is selected, although discovery still lists the device.
        assertNull(ReflectionHelpers.getField(host.activity(), "mSelectedPrinterItem"));
    }

    @Test
    public void usbEventsShowAndDeniedPermissionIsRetried() throws Exception {
        UsbPrinter.attach(app, true, null);
        host.launch();
        assertTrue(host.runUntil(() -> host.screen().contains("Printer connected: PELRIBEX A11"), 5000));

        UsbPrinter.detach(app);
        assertTrue(host.runUntil(() -> host.screen().contains("USB device detached"), 2000));
        // Detaching the printer clears the selection.
        assertNull(ReflectionHelpers.getField(host.activity(), "mSelectedPrinterItem"));

        UsbPrinter.attach(app, false, null);
        assertTrue(host.runUntil(() -> host.screen().contains("USB device attached"), 2000));

        // Four denials in a row: the first three each show "Retrying connection... (n/3)", while
        // the fourth must not show "(4/3)" within 3500 ms, so that wait runs to its limit.
        for (int retry = 1; retry <= 4; retry++) {
            permissionAnswer(false);
            assertTrue(host.runUntil(() -> host.screen().contains("USB permission denied"), 2000));
            String retrying = "Retrying connection... (" + retry + "/3)";
            assertEquals(retry <= 3, host.runUntil(() -> host.screen().contains(retrying), 3500));
        }
        // the denied dialog's closing resumes the screen, which asks no more
        ShadowLog.clear();
        // The log is cleared first so that only entries written after this pause and resume are
        // checked.
        ReflectionHelpers.<ActivityController<MainActivity>>getField(host, "activity").pause().resume();
        host.runFor(500);
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().noneMatch(log -> log.msg.startsWith("Requesting permission")));

        // A grant is still handled after the retries have run out.
        permissionAnswer(true);
        assertTrue(host.runUntil(() -> host.screen().contains("USB permission granted"), 2000));
    }

    @Test
    public void restartButtonRestartsServiceAndFindsPrinter() throws Exception {
        EscPosPrinter printer = UsbPrinter.attach(app, true, null);
        host.launch();
        assertTrue(host.runUntil(() -> host.screen().contains("Printer connected successfully"), 10000));
        PrinterService before = host.service();

        // Screen lines from here on are the only ones shownSince looks at, so messages from the
        // first start do not count.
        int from = host.screen().size();
        host.activity().findViewById(R.id.btn_restart_service).performClick();
        assertTrue(host.shownSince(from, "Restarting service..."));
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.progressBar).getVisibility());
        assertTrue(host.runUntil(() -> host.shownSince(from, "Searching for printer..."), 15000));
        // Reference comparison: the restart must create a new service instance.
        assertTrue(host.service() != before);

        // A second marker makes sure the connection found comes after the new search, not from the
        // first start.
        int searching = host.screen().size();
        assertTrue(host.runUntil(() -> host.shownSince(searching, "Printer connected successfully"), 20000));
        // Data goes to port 9100, and paper() is what the attached printer received.
        PrinterServiceTest.sendRaw("restarted and printing\n".getBytes());
        assertTrue(host.runUntil(() -> new String(printer.paper()).contains("restarted and printing"), 10000));
    }
}
