package com.android.psb.device.print.usb.KpPrinterServer4MINT;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsScreenAndStartsService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Service Status: Off",
                ((TextView) activity.findViewById(R.id.service_status_text)).getText().toString());
        assertEquals("Ports: 9100 (Raw), 8080 (HTTP)",
                ((TextView) activity.findViewById(R.id.port_text)).getText().toString());
        assertEquals("Starting printer service...",
                ((TextView) activity.findViewById(R.id.status_text)).getText().toString());

        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(PrinterService.class.getName(), started.getComponent().getClassName());
        assertEquals("START_SERVICE", started.getAction());
    }
}
