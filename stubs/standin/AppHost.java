package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.android.psb.device.print.usb.KpPrinterServer4MINT.MainActivity;
import com.android.psb.device.print.usb.KpPrinterServer4MINT.PrinterService;
import com.android.psb.device.print.usb.KpPrinterServer4MINT.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the Android host, under Robolectric: it launches MainActivity, delivers each
 * start of PrinterService to one service instance (creating it at the first), destroys it on
 * stopService, lists it as running for ActivityManager, and runs the main looper in real time.
 * The screen's texts and toasts are printed as they change. As a test class it is the README's
 * start: with the USB printer stand-in attached (its paper appended to the file named by
 * "standin.paper", target/paper.bin by default) it serves ports 9100 and 8080 for "app.seconds"
 * seconds (60 by default), then stops.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final int STEP_MS = 20;
    private static final int[] SCREEN = { R.id.status_text, R.id.service_status_text, R.id.ip_address_text, R.id.port_text };

    private ActivityController<MainActivity> activity;
    private ServiceController<PrinterService> service;
    private int startId = 0;
    private final List<String> screen = new CopyOnWriteArrayList<>();
    private int toasts = 0;
    private long stepped = System.nanoTime();

    @Test
    public void serve() {
        File paper = new File(System.getProperty("standin.paper", "target/paper.bin"));
        paper.delete();
        UsbPrinter.attach(RuntimeEnvironment.getApplication(), true, paper);
        System.out.println("[host] printer paper: " + paper.getAbsolutePath());
        launch();
        try {
            runFor(Long.getLong("app.seconds", 60) * 1000);
        } finally {
            close();
        }
    }

    /** Launches MainActivity as the launcher would. */
    public MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).create();
        for (int id : SCREEN) {
            TextView view = activity.get().findViewById(id);
            shown(view.getText());
            view.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable text) {
                    shown(text);
                }
            });
        }
        activity.start().postCreate(null).resume().visible().topActivityResumed(true);
        return activity.get();
    }

    private void shown(CharSequence text) {
        screen.add(text.toString());
        System.out.println("[screen] " + text);
    }

    /** Every text the screen has shown, in order. */
    public List<String> screen() {
        return screen;
    }

    /** Whether the screen has shown text since it had shown from texts. */
    public boolean shownSince(int from, String text) {
        return screen.subList(from, screen.size()).contains(text);
    }

    public MainActivity activity() {
        return activity.get();
    }

    public PrinterService service() {
        return service == null ? null : service.get();
    }

    public String text(int id) {
        return ((TextView) activity.get().findViewById(id)).getText().toString();
    }

    /** Runs the host for ms milliseconds of real time. */
    public void runFor(long ms) {
        runUntil(() -> false, ms);
    }

    /** Runs the host until done says so, at most ms milliseconds; returns done's last answer. */
    public boolean runUntil(BooleanSupplier done, long ms) {
        long end = System.nanoTime() + ms * 1_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            deliverServices();
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - stepped));
            stepped = now;
            printToasts();
        }
        return true;
    }

    /** Destroys the activity and the service. */
    public void close() {
        activity.pause().stop().destroy();
        if (service != null) {
            service.destroy();
            service = null;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliverServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        while (shadowApp.getNextStoppedService() != null) {
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (!PrinterService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(PrinterService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }

        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, PrinterService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(
                service == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(info)));
    }

    private void printToasts() {
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }
}
