/*
 * Runs as a foreground service that takes print jobs from a raw TCP socket on port 9100 and a
 * NanoHTTPD server on port 8080 and sends them to one selected printer obtained through
 * PrinterManager. The selected PrinterItem and the device collections are shared by the
 * main-thread Handler, socket threads and discovery threads, and most access to them runs under
 * printerLock. A two-second main-thread poll and attemptReconnect feed discoverAndConnectPrinter,
 * which completes each connection on the main thread. Payloads are routed by shape: a PNG header
 * prints as a bitmap, 2 to 10 bytes may kick the cash drawers, and longer TCP data goes out as
 * direct I/O.
 */
package com.android.psb.device.print.usb.KpPrinterServer4MINT;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelribex.printer.Printer;
import com.pelribex.printer.PrinterDevice;
import com.pelribex.printer.PrinterManager;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Lifetime: onCreate starts both servers, the status loop and the first discovery; onStartCommand
 * handles the boot, restart and discovery actions; onDestroy stops the loop and releases the
 * servers and printer. Status reaches other components only through broadcasts.
 */
public class PrinterService extends Service {
    /**
     * Permission results arrive under this action. The receiver registered in onCreate filters on
     * it, and both permission helpers build their PendingIntent with setPackage so the result
     * comes back to this package.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.psb.device.print.usb.USB_PERMISSION";
    /**
     * Every status broadcast uses this action. broadcastStatus fills all three extras and always
     * sets EXTRA_SERVICE_RUNNING to true, while checkUsbPermissions sends one with only
     * EXTRA_STATUS_MESSAGE, so receivers fall back to their own default for the connected flag.
     */
    public static final String ACTION_PRINTER_STATUS_CHANGED = "com.android.psb.device.print.usb.demo.PRINTER_STATUS_CHANGED";
    public static final String EXTRA_PRINTER_CONNECTED = "printer_connected";
    public static final String EXTRA_SERVICE_RUNNING = "service_running";
    public static final String EXTRA_STATUS_MESSAGE = "status_message";
    /**
     * Used only by checkAndUpdatePrinterStatus. While the printer stays not ready and no status
     * change is seen, a reconnect is tried at most once per 15 minutes counted from
     * lastReconnectAttempt.
     */
    private static final long RECONNECT_CHECK_INTERVAL = 15 * 60 * 1000; // 15 minutes
    private static final String CHANNEL_ID = "PrinterServiceChannel";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Holds every PrinterItem that connectToPrinter created, so a device that reconnects under the
     * same name reuses its item. Emptied by cleanupResources.
     */
    private List<PrinterItem> mPrinters = new ArrayList<>();
    private PrintServer printServer;
    private HttpPrintServer httpPrintServer;
    private PrinterManager mPrinterManager;
    /**
     * Maps a device name to the PrinterDevice that connected. Created in onCreate, so it is null
     * before that; cleared at the start of each discovery and during cleanup.
     */
    private Map<String, PrinterDevice> mPrinterDeviceMap;
    /**
     * The printer that every job goes to, or null when none is connected. connectToPrinter sets it
     * on the main thread; discovery and cleanup clear it under printerLock.
     */
    private PrinterItem mSelectedPrinterItem;
    /**
     * Bound to the main looper. The status loop also lives on it, so stopStatusCheck's
     * removeCallbacksAndMessages(null) drops every pending post, including the delayed permission
     * checks queued in onCreate.
     */
    private Handler mHandler;
    private UsbManager mUsbManager;
    private BroadcastReceiver usbPermissionReceiver;
    private static final long STATUS_CHECK_INTERVAL = 2000; // Check every two seconds
    /**
     * Milliseconds of the last reconnect start or the last successful status probe.
     * attemptReconnect compares against it for its 2 s guard; cleanup resets it to 0 so the next
     * attempt passes at once.
     */
    private long lastReconnectAttempt = 0;
    /**
     * Set when a discovery starts and cleared in the worker's finally. The status check and
     * attemptReconnect return early while it is true.
     */
    private boolean isSearching = false;
    /**
     * Once a permission dialog is refused, both permission helpers stop requesting. Nothing in
     * this class sets it back to false, so it holds for the rest of this service instance.
     */
    private boolean usbPermissionDenied = false;
    /**
     * Volatile so the main-thread status loop sees the value a client thread writes. While a TCP
     * job holds printerLock it is true, and the loop skips its getStatus probes.
     */
    private volatile boolean isPrinting = false;
    /**
     * Monitor guarding the selected printer in checks, the discovery clear, cleanup and TCP
     * printing. handleClient also waits on it, which releases it while a reconnect runs.
     */
    private final Object printerLock = new Object();
    final static int MAX_PRINT_WIDTH = 576;


    /**
     * Checks if data is a KD command that should trigger cash drawer
     */
    private boolean isKDCommand(byte[] data) {
        // True for a 10-byte frame starting 0x1B 0x70, any data starting with the letters K and D,
        // or UTF-8 text containing $ajob=KD, "KD" or 'KD', or equal to KD after trimming. Callers
        // pass only 2 to 10 bytes, so the 8-byte text $ajob=KD matches the third test. A null
        // array throws inside the try and yields false.
        try {
            // Check for direct KD command (10 bytes starting with ESC p)
            if (data.length == 10 && data[0] == 0x1B && data[1] == 0x70) {
                return true;
            }
            
            // Check for standard KD command
            if (data.length >= 2 && data[0] == 'K' && data[1] == 'D') {
                return true;
            }
            
            // Convert to string and check for JSON format or other text commands
            String str = new String(data, "UTF-8").trim();
            
            // Check for JSON format: "$ajob=KD" or with quotes
            if (str.contains("$ajob=KD") || str.contains("\"KD\"") || str.contains("'KD'")) {
                return true;
            }
            
            return str.equals("KD");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts periodic printer status checks
     */
    private void startStatusCheck() {
        // Runs first 2 s after the call and reposts the same Runnable after each check, so the
        // loop keeps going on the main thread until stopStatusCheck clears the handler queue.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAndUpdatePrinterStatus();
                mHandler.postDelayed(this, STATUS_CHECK_INTERVAL);
            }
        }, STATUS_CHECK_INTERVAL);
    }

    /**
     * Stops periodic printer status checks
     */
    private void stopStatusCheck() {
        // The null token removes every callback and message on mHandler, not only the status loop,
        // so broadcasts and permission checks still queued there are dropped too.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Checks current printer status and initiates reconnection if needed
     */
    private void checkAndUpdatePrinterStatus() {
        // Skip status checks if we're actively searching or printing
        if (isSearching || isPrinting) {
            return;
        }

        // isConnected is the last believed state and isReady comes from a fresh probe. getStatus
        // is tried twice; either success counts as ready and moves lastReconnectAttempt forward,
        // which also pushes back the 15-minute retry window.
        boolean isConnected = mSelectedPrinterItem != null && mSelectedPrinterItem.mConnected;
        boolean isReady = false;
        String statusMessage = "Printer connected and ready";

        try {
            if (mSelectedPrinterItem != null && mSelectedPrinterItem.mPrinter != null) {
                try {
                    mSelectedPrinterItem.mPrinter.getStatus();
                    isReady = true;
                    lastReconnectAttempt = System.currentTimeMillis();
                } catch (Exception e) {
                    try {
                        mSelectedPrinterItem.mPrinter.getStatus();
                        isReady = true;
                        lastReconnectAttempt = System.currentTimeMillis();
                    } catch (Exception ex) {
                        statusMessage = "Printer is offline";
                        isReady = false;
                    }
                }
            } else {
                statusMessage = "No printer connected";
                isReady = false;
            }
        } catch (Exception e) {
            statusMessage = "Error checking printer: " + e.getMessage();
            isReady = false;
        }

        // Broadcast if status changed; otherwise retry periodically while not ready
        if (isConnected != isReady) {
            // A broadcast goes out only when belief and probe disagree. With mConnected true and
            // both getStatus calls throwing, "Printer is offline" is sent and a reconnect starts.
            // With mConnected false and a good probe, ready is broadcast but mConnected is left as
            // it is.
            final boolean finalIsReady = isReady;
            final String finalStatusMessage = statusMessage;
            mHandler.post(() -> broadcastStatus(finalIsReady, finalStatusMessage));
            
            // If we're disconnected, try to reconnect
            if (isConnected && !isReady) {
                // Only the drop from connected to offline reconnects here. The steady not-ready
                // case, such as no printer selected, goes to the else branch; with
                // lastReconnectAttempt still 0 after startup, the first such tick reconnects at
                // once.
                attemptReconnect();
            }
        } else if (!isReady && !isSearching && System.currentTimeMillis() - lastReconnectAttempt >= RECONNECT_CHECK_INTERVAL) {
            // Only try to reconnect if we're not already searching and it's been long enough
            attemptReconnect();
        }
    }

    private void attemptReconnect() {
        // Returns while a discovery runs and allows one attempt per 2000 ms: a call at 10 000 ms
        // after one at 9 000 ms is dropped. lastReconnectAttempt is written before the thread
        // starts, so the next call in the window already sees it.
        if (isSearching) return; // Don't check connection if we're actively searching
        
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastReconnectAttempt < 2000) { // 2 second delay
            return;
        }
        lastReconnectAttempt = currentTime;

        // Run reconnection in background to avoid blocking
        // discoverAndConnectPrinter sets and clears isSearching itself: set here, it would return at once
        new Thread(() -> {
            // The status broadcast is posted to the main thread, and discoverAndConnectPrinter
            // starts its own worker, so this thread ends almost at once.
            mHandler.post(() -> broadcastStatus(false, "Attempting to reconnect printer..."));
            discoverAndConnectPrinter();
        }).start();
    }

    /**
     * Sends the status to any registered receiver with sendBroadcast. EXTRA_SERVICE_RUNNING is
     * true here even for the "stopped" message from onDestroy.
     */
    private void broadcastStatus(boolean isConnected, String message) {
        Intent intent = new Intent(ACTION_PRINTER_STATUS_CHANGED);
        intent.putExtra(EXTRA_PRINTER_CONNECTED, isConnected);
        intent.putExtra(EXTRA_SERVICE_RUNNING, true);
        intent.putExtra(EXTRA_STATUS_MESSAGE, message);
        sendBroadcast(intent);
    }

    /**
     * PrinterManager is built on the main thread. From a worker, the construction and the
     * discovery start are posted to mHandler, so the field may still be null when this returns.
     * The posted discovery returns at once if a search still has isSearching set. Only exceptions
     * thrown on the calling thread reach the catch.
     */
    private void initializePrinterManager() {
        try {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // If we're not on the main thread, post to the main thread
                mHandler.post(() -> {
                    mPrinterManager = new PrinterManager(this, mHandler, null);
                    // Start printer discovery in background
                    new Thread(this::discoverAndConnectPrinter).start();
                });
            } else {
                mPrinterManager = new PrinterManager(this, mHandler, null);
                new Thread(this::discoverAndConnectPrinter).start();
            }
        } catch (Exception e) {
            mHandler.post(() -> broadcastStatus(false, "Error initializing printer system"));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Ensure we're on the main thread for handler creation
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // Both branches build the handler on the main looper, so mHandler posts to the main
            // thread whichever thread runs onCreate.
            mHandler = new Handler(Looper.getMainLooper());
        } else {
            // If we're not on the main thread, create a handler that posts to the main thread
            mHandler = new Handler(Looper.getMainLooper());
        }

        // Created here, so code that runs before onCreate sees null; the null checks on this map
        // elsewhere cover that.
        mPrinterDeviceMap = new HashMap<>();
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // Runs on the main thread. A grant that carries a device starts a discovery; a refusal
        // sets usbPermissionDenied. synchronized(this) locks the receiver object, not printerLock.
        usbPermissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (this) {
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (usbDevice != null) {
                                discoverAndConnectPrinter();
                            }
                        } else {
                            // Ask no more: each start from the resumed screen would prompt again
                            usbPermissionDenied = true;
                        }
                    }
                }
            }
        };
        // Stays registered until onDestroy unregisters it.
        registerReceiver(usbPermissionReceiver, filter);

        // Create notification channel and foreground service
        createNotificationChannel();
        // From API 26 a notification can only be posted to an existing channel, so the channel is
        // created before startForeground uses CHANNEL_ID.
        Notification notification = createNotification();
        startForeground(NOTIFICATION_ID, notification);

        // Start the PrintServer
        try {
            // Each server has its own try, so a port conflict on 9100 does not keep the HTTP
            // server on 8080 from starting, and the reverse. A failure only shows a toast and
            // leaves that field null.
            printServer = new PrintServer();
            printServer.start();
        } catch (IOException e) {
            showToastMessage("Print server failed to start: " + e.getMessage());
        }


        // Start the HttpPrintServer
        try {
            httpPrintServer = new HttpPrintServer();
            httpPrintServer.start();
        } catch (IOException e) {
            showToastMessage("HTTP print server failed to start: " + e.getMessage());
        }

        // Initialization starts the first discovery; the status loop starts after it, with its
        // first tick 2 s later.
        initializePrinterManager();

        // Start status checking
        startStatusCheck();
        broadcastStatus(false, "Printer service started");

        // Schedule additional USB permission checks
        mHandler.postDelayed(() -> checkAndRequestAllUsbPermissions(), 10000);   // 10 seconds
        // These delayed checks at 10, 30 and 60 s run on the main thread, and
        // checkAndRequestAllUsbPermissions sleeps 500 ms for each device still lacking permission.
        // At 60 s a failed ensurePrinterConnection has already called attemptReconnect, so the
        // second call lands in the 2 s guard and is dropped.
        mHandler.postDelayed(() -> checkAndRequestAllUsbPermissions(), 30000);   // 30 seconds
        mHandler.postDelayed(() -> {
            // After 1 minute, do a final check and force reconnect if needed
            checkAndRequestAllUsbPermissions();
            if (!ensurePrinterConnection()) {
                attemptReconnect();
            }
        }, 60000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command first broadcasts connected=false, whatever the real state. Only the
        // default path below can send a ready broadcast soon after.
        broadcastStatus(false, "Printer service is running");

        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();

            // INITIALIZE_AFTER_BOOT only re-enters the foreground. START_SERVICE_AFTER_BOOT has no
            // return, so after starting its delayed work it also runs the default connection check
            // at the end.
            if ("INITIALIZE_AFTER_BOOT".equals(action)) {
                // Just make sure the service is in the foreground
                startForeground(NOTIFICATION_ID, createNotification());
                return START_STICKY;
            } else if ("START_SERVICE_AFTER_BOOT".equals(action)) {
                // Delay connecting to printer
                new Thread(() -> {
                    try {
                        // After 5 s the manager is dropped and rebuilt, which starts a discovery;
                        // permissions are requested and a second discovery is posted for 10 s
                        // later. That second call returns at once if the first search is still
                        // running.
                        Thread.sleep(5000);

                        // Drop the current PrinterManager before re-initializing it
                        if (mPrinterManager != null) {
                            try {
                                // Just set to null, no need to call dispose()
                                mPrinterManager = null;
                            } catch (Exception e) {
                            }
                        }

                        // Re-initialize printer manager to refresh device list
                        initializePrinterManager();

                        // Initiate USB permission check
                        checkAndRequestAllUsbPermissions();

                        // Try connection with delay
                        mHandler.postDelayed(() -> {
                            discoverAndConnectPrinter();
                        }, 10000);
                    } catch (Exception e) {
                    }
                }).start();
            } else if ("FORCE_START_SERVICE".equals(action)) {
                // Make sure we're in foreground mode
                startForeground(NOTIFICATION_ID, createNotification());

                // Restart all components in background
                new Thread(() -> {
                    // Runs on a new thread because cleanupResources can block for up to 5 s on the
                    // TCP client pool and 1 s on the accept thread.
                    try {
                        // First stop/cleanup, which stops the print servers too: start them again
                        cleanupResources();
                        startPrintServer();

                        // Drop the current PrinterManager
                        if (mPrinterManager != null) {
                            try {
                                mPrinterManager = null;
                            } catch (Exception e) {
                            }
                        }

                        // Re-initialize printer manager
                        initializePrinterManager();

                        // Notify
                        broadcastStatus(false, "Service has been force restarted");

                        // Delay connection attempt
                        mHandler.postDelayed(() -> {
                            discoverAndConnectPrinter();
                        }, 3000);
                    } catch (Exception e) {
                        broadcastStatus(false, "Error restarting service: " + e.getMessage());
                    }
                }).start();

                return START_STICKY;
            } else if ("FORCE_DISCOVER_PRINTER".equals(action)) {
                // Special action for forcing printer discovery
                new Thread(() -> {
                    try {
                        // Check all USB permissions first
                        checkAndRequestAllUsbPermissions();

                        // Small delay to allow permission handling
                        Thread.sleep(2000);

                        // Clearing isSearching lets this discovery start even when another search
                        // thread is still running.
                        broadcastStatus(false, "Searching for printer...");
                        
                        // Reset searching state to allow new discovery
                        isSearching = false;

                        // Run discovery in background
                        discoverAndConnectPrinter();
                    } catch (Exception e) {
                        broadcastStatus(false, "Error searching for printer: " + e.getMessage());
                    }
                }).start();
                return START_STICKY;
            }
        }

        // Run printer connection check in background
        new Thread(() -> {
            // Default path. If ensurePrinterConnection fails, which already calls
            // attemptReconnect, permissions are requested for all attached USB devices when any
            // exist. The second attemptReconnect usually falls inside the 2 s guard and is
            // dropped.
            if (!ensurePrinterConnection()) {
                // If printer is not connected, check for USB permissions
                // to make sure they're requested
                UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                if (usbManager != null) {
                    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                    if (!deviceList.isEmpty()) {
                        checkAndRequestAllUsbPermissions();
                    }
                }
                attemptReconnect();
            }
        }).start();

        // START_STICKY has the system recreate the service after it is killed and call this with a
        // null intent, which takes the default path.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The loop stops first so no status check or reconnect is posted during teardown. The
        // broadcast below calls sendBroadcast directly, so the cleared handler queue does not drop
        // it.
        stopStatusCheck();
        broadcastStatus(false, "Printer service stopped");
        cleanupResources();

        try {
            if (usbPermissionReceiver != null) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; the catch swallows that, and the field is set to null only on
                // success.
                unregisterReceiver(usbPermissionReceiver);
                usbPermissionReceiver = null;
            }
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; they start the service and listen to its
        // broadcasts.
        return null;
    }

    private void createNotificationChannel() {
        // Channels exist from API 26. On older versions NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Printer Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    private Notification createNotification() {
        // Tapping the notification opens MainActivity. From API 31 a PendingIntent must state its
        // mutability, and this one needs no extras filled in.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("USB Printer Service")
                .setContentText("Printer service is running")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .build();
    }

    private void showToastMessage(String message) {
        // Posts to the main thread, so worker threads can call it. Callers that already post to
        // mHandler add a second hop.
        mHandler.post(() -> Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Starts the raw TCP and HTTP print servers
     */
    private void startPrintServer() {
        // Both servers share one try: if binding port 9100 fails, the HTTP server is not created
        // in this call, and httpPrintServer stays null after cleanupResources.
        try {
            printServer = new PrintServer();
            printServer.start();
            httpPrintServer = new HttpPrintServer();
            httpPrintServer.start();
        } catch (IOException e) {
            showToastMessage("Print server failed to start: " + e.getMessage());
        }
    }

    /**
     * Stops the raw TCP and HTTP print servers
     */
    private void stopPrintServer() {
        // Each reference is set to null only when stop returns without throwing; exceptions are
        // swallowed.
        if (printServer != null) {
            try {
                printServer.stop();
                printServer = null; // Ensure reference is cleared
            } catch (Exception e) {
            }
        }

        if (httpPrintServer != null) {
            try {
                httpPrintServer.stop();
                httpPrintServer = null; // Ensure reference is cleared
            } catch (Exception e) {
            }
        }
    }

    /**
     * Under printerLock, tries getStatus twice. After the second failure it marks the item
     * disconnected and asks for a reconnect, which only starts a thread, so the lock is held
     * briefly. The result is broadcast from the main thread and returned.
     */
    public boolean checkConnection() {
        synchronized (printerLock) {
            boolean isConnected = false;
            String statusMessage = "";

            try {
                if (mSelectedPrinterItem == null || mSelectedPrinterItem.mPrinter == null) {
                    statusMessage = "No printer is connected";
                    // Trigger reconnection attempt
                    attemptReconnect();
                } else {
                    try {
                        mSelectedPrinterItem.mPrinter.getStatus();
                        isConnected = true;
                        statusMessage = "Printer is connected";
                    } catch (Exception e) {
                        // Try one more time
                        try {
                            mSelectedPrinterItem.mPrinter.getStatus();
                            isConnected = true;
                            statusMessage = "Printer is connected";
                        } catch (Exception ex) {
                            try {
                                isConnected = false;
                                statusMessage = "Printer is offline";
                                mSelectedPrinterItem.mConnected = false; // Update state
                                // Trigger reconnection attempt
                                attemptReconnect();
                            } catch (Exception err) {
                                statusMessage = "Error checking printer: " + err.getMessage();
                                mSelectedPrinterItem.mConnected = false;
                                attemptReconnect();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                statusMessage = "Error checking printer connection";
                isConnected = false;
                if (mSelectedPrinterItem != null) {
                    mSelectedPrinterItem.mConnected = false; // Update state
                }
                // Trigger reconnection attempt
                attemptReconnect();
            }

            final boolean finalIsConnected = isConnected;
            final String finalStatusMessage = statusMessage;
            mHandler.post(() -> broadcastStatus(finalIsConnected, finalStatusMessage));
            return isConnected;
        }
    }

    /**
     * isSearching is set on the caller's thread before the worker starts, so a second call returns
     * at once. The worker makes up to 3 rounds: startDiscovery(4), a 5 s wait, reading the list,
     * and connectToPrinter for each type-4 device, with 3 s pauses between rounds. The 30 s budget
     * is checked only when a round starts: three empty rounds take 5+3+5+3+5 = 21 s, and a round
     * starting at 29 s still runs to the end.
     */
    private void discoverAndConnectPrinter() {
        if (isSearching) {
            return;
        }
        isSearching = true;
        
        // Run in a separate thread to prevent blocking the main thread
        new Thread(() -> {
            try {
                // Any current printer is disconnected first, even a working one, so every
                // discovery begins with no selection.
                synchronized (printerLock) {
                    // Clear existing devices
                    if (mSelectedPrinterItem != null) {
                        try {
                            mSelectedPrinterItem.disconnect();
                        } catch (Exception e) {
                            // Ignore
                        }
                        mSelectedPrinterItem = null;
                    }
                    if (mPrinterDeviceMap != null) {
                        mPrinterDeviceMap.clear();
                    }
                }

                mHandler.post(() -> broadcastStatus(false, "Searching for printer..."));

                final int MAX_ATTEMPTS = 3;
                int attemptCount = 0;
                long startTime = System.currentTimeMillis();

                while (attemptCount < MAX_ATTEMPTS) {
                    // Check if we're already connected
                    if (mSelectedPrinterItem != null && mSelectedPrinterItem.mConnected) {
                        // Catches a connection made by another thread since this search cleared
                        // the selection; a success inside this loop returns directly instead.
                        break; // Already connected, stop searching
                    }

                    // Check if we've exceeded the timeout
                    if (System.currentTimeMillis() - startTime > 30000) { // 30 seconds timeout
                        mHandler.post(() -> broadcastStatus(false, "Printer search timed out"));
                        break;
                    }

                    try {
                        // The list is read after a fixed 5 s sleep, with no callback telling when
                        // discovery is done.
                        if (mPrinterManager != null) {
                            // Discover USB printers (device type 4)
                            mPrinterManager.startDiscovery(4);
                        } else {
                            // Called from this worker, initializePrinterManager only posts the
                            // construction, so the field is usually still null here. The exception
                            // then costs one attempt and a 3 s pause, after which the next round
                            // finds the manager.
                            initializePrinterManager();
                            if (mPrinterManager == null) {
                                throw new Exception("Failed to initialize PrinterManager");
                            }
                        }
                        
                        // Sleeping on this worker keeps the main thread free; an interrupt here
                        // goes to the InterruptedException handler and ends the search.
                        Thread.sleep(5000);

                        HashMap<String, PrinterDevice> deviceList = mPrinterManager.getDeviceList();
                        if (deviceList == null || deviceList.isEmpty()) {
                            if (mHandler != null) {
                                mHandler.post(() -> broadcastStatus(false, "No printers found, retrying..."));
                            }
                            // An empty list costs one attempt and a 3 s pause, except after the
                            // last attempt.
                            attemptCount++;
                            if (attemptCount < MAX_ATTEMPTS) {
                                Thread.sleep(3000);
                            }
                            continue;
                        }

                        if (mHandler != null) {
                            final int deviceCount = deviceList.size();
                            mHandler.post(() -> broadcastStatus(false, "Found " + deviceCount + " printer(s)"));
                        }

                        // Devices are tried in map order. The first type-4 device that connects
                        // wins, and the return runs the finally that clears isSearching.
                        for (PrinterDevice printerDevice : deviceList.values()) {
                            if (printerDevice.getDeviceType() == 4) {
                                if (mHandler != null) {
                                    final String deviceName = printerDevice.getDeviceName();
                                    mHandler.post(() -> broadcastStatus(false, "Connecting to " + deviceName + "..."));
                                }
                                
                                if (connectToPrinter(printerDevice)) {
                                    mHandler.post(() -> broadcastStatus(true, "Printer connected successfully"));
                                    return; // Successfully connected, exit the method
                                }
                            }
                        }
                        // A round in which every device fails to connect counts as one attempt,
                        // just like an empty list.
                        attemptCount++;
                        if (attemptCount < MAX_ATTEMPTS) {
                            Thread.sleep(3000);
                        }

                    } catch (InterruptedException e) {
                        // An interrupt during any sleep in the round ends the search with this
                        // message.
                        if (mHandler != null) {
                            mHandler.post(() -> broadcastStatus(false, "Printer search interrupted"));
                        }
                        break;
                    } catch (Exception e) {
                        if (mHandler != null) {
                            final String errorMessage = e.getMessage();
                            mHandler.post(() -> broadcastStatus(false, "Error searching for printer: " + errorMessage));
                        }
                        
                        // An error whose message contains "USB" triggers a permission request for
                        // the type-4 devices already known before the next round.
                        if (e.getMessage() != null && e.getMessage().contains("USB")) {
                            checkUsbPermissions();
                        }
                        
                        attemptCount++;
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                
                // If we get here, we've exceeded max attempts or timed out
                if (mSelectedPrinterItem == null || !mSelectedPrinterItem.mConnected) {
                    // Reached after three failed rounds, the timeout, an interrupt, or the break
                    // on an already-connected item; in that last case no failure is broadcast.
                    if (mHandler != null) {
                        mHandler.post(() -> broadcastStatus(false, "Failed to find printer"));
                    }
                }
            } finally {
                // Runs on every exit, the early return after a connection included, so the worker
                // always clears isSearching.
                isSearching = false;
            }
        }).start();
    }

    /**
     * Matches type-4 PrinterManager devices to UsbManager devices by equal device name and
     * requests permission for each match that lacks it, unless a refusal was recorded. All
     * exceptions are swallowed, one null mPrinterManager included, so this never reports a
     * failure.
     */
    private void checkUsbPermissions() {
        try {
            List<PrinterDevice> printerDevices = new ArrayList<>();
            HashMap<String, PrinterDevice> deviceList = mPrinterManager.getDeviceList();

            if (deviceList != null && !deviceList.isEmpty()) {
                for (PrinterDevice device : deviceList.values()) {
                    if (device.getDeviceType() == 4) {
                        printerDevices.add(device);
                    }
                }
            }

            if (!printerDevices.isEmpty()) {
                for (PrinterDevice printerDevice : printerDevices) {
                    try {
                        UsbDevice usbDevice = null;
                        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

                        if (usbManager != null) {
                            HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
                            for (UsbDevice device : deviceMap.values()) {
                                if (device.getDeviceName().equals(printerDevice.getDeviceName())) {
                                    usbDevice = device;
                                    break;
                                }
                            }

                            if (usbDevice != null && !usbManager.hasPermission(usbDevice) && !usbPermissionDenied) {
                                // Request code 0 with an equal Intent returns the same
                                // PendingIntent each time. It must be mutable because the system
                                // adds EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED when it fires.
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                                        this,
                                        0,
                                        new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()),
                                        PendingIntent.FLAG_MUTABLE
                                );
                                usbManager.requestPermission(usbDevice, pendingIntent);
                                Intent intent = new Intent(ACTION_PRINTER_STATUS_CHANGED);
                                intent.putExtra(EXTRA_STATUS_MESSAGE, "Requesting USB permission for " +
                                        usbDevice.getDeviceName());
                                sendBroadcast(intent);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * True only when an item is selected, marked connected, and both getStatus and initialize
     * succeed; every false path asks for a reconnect first. Each success posts a "ready" broadcast
     * and re-initializes the printer, so a job that passes several checks is initialized several
     * times.
     */
    private boolean ensurePrinterConnection() {
        synchronized (printerLock) {
            try {
                if (mSelectedPrinterItem == null || mSelectedPrinterItem.mPrinter == null) {
                    attemptReconnect();
                    return false;
                }

                // If we already think we're connected, do a quick verification
                if (mSelectedPrinterItem.mConnected) {
                    // A failure here clears mConnected before the reconnect, so the status loop
                    // sees the item as disconnected from now on.
                    try {
                        mSelectedPrinterItem.mPrinter.getStatus();
                        mSelectedPrinterItem.mPrinter.initialize();
                        // Broadcast status update
                        mHandler.post(() -> broadcastStatus(true, "Printer is connected and ready"));
                        return true;
                    } catch (Exception e) {
                        // If validation fails, mark as disconnected and attempt reconnect
                        mSelectedPrinterItem.mConnected = false;
                        attemptReconnect();
                        return false;
                    }
                }

                // If we're not connected, attempt to reconnect
                attemptReconnect();
                return false;

            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * With (3, 2000) it makes up to 3 checks with 2 s sleeps between them, about 4 s of sleeping
     * before returning false; the first success returns at once. An interrupt restores the flag
     * and stops retrying.
     */
    private boolean waitForPrinterConnection(int maxAttempts, long delayMs) {
        for (int i = 0; i < maxAttempts; i++) {
            try {
                if (ensurePrinterConnection()) {
                    return true;
                }
                if (i < maxAttempts - 1) { // Don't wait after the last attempt
                    Thread.sleep(delayMs);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
            }
        }
        return false;
    }


    /**
     * Compares the first 8 bytes with the signature; null or shorter input is not PNG. Only the
     * signature is checked, so decoding can still fail later.
     */
    private boolean isPngHeader(byte[] data) {
        if (data == null || data.length < 8) {
            return false;
        }

        // PNG signature: 89 50 4E 47 0D 0A 1A 0A
        byte[] pngSignature = new byte[]{
                (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47,
                (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A
        };

        for (int i = 0; i < 8; i++) {
            if (data[i] != pngSignature[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Decodes PNG image data to Bitmap
     *
     * @param imageData PNG encoded image data
     * @return Decoded bitmap or null if failed
     */
    private Bitmap decodePngImage(byte[] imageData) {
        // BitmapFactory.decodeByteArray returns null for data it cannot decode; the catch maps
        // other exceptions to null too.
        try {
            return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reuses the item with the same device name and returns true at once if it still has a
     * connected printer. Otherwise connectDevice runs in a block posted to the main thread, since
     * createPrinter rejects threads with no Looper, and this worker waits up to 10 s. After a
     * timeout it returns false, yet a late finish of that block still sets the selection.
     */
    private boolean connectToPrinter(PrinterDevice printerDevice) {
        if (printerDevice == null) {
            if (mHandler != null) {
                mHandler.post(() -> broadcastStatus(false, "Cannot connect to printer: device is null"));
            }
            return false;
        }

        final String deviceName = printerDevice.getDeviceName();
        if (mHandler != null) {
            mHandler.post(() -> broadcastStatus(false, "Connecting to " + deviceName + "..."));
        }

        PrinterItem printerItem = findPrinterItem(printerDevice);
        if (printerItem == null) {
            printerItem = new PrinterItem();
            printerItem.setDeviceName(printerDevice.getDeviceName());
            printerItem.setModel(printerDevice.getModel());
            printerItem.mConnected = false;
            printerItem.mPrinter = null;
            mPrinters.add(printerItem);
        } else if (printerItem.mConnected && printerItem.mPrinter != null) {
            return true;
        }

        // The AtomicBoolean and latch carry the result from the main thread back to this worker;
        // countDown in the finally releases the wait on every outcome. With mHandler null nothing
        // is posted and the result stays false.
        final PrinterItem selectedItem = printerItem;
        final AtomicBoolean connectionResult = new AtomicBoolean(false);
        final CountDownLatch latch = new CountDownLatch(1);

        try {
            if (mHandler != null) {
                mHandler.post(() -> {
                    try {
                        Printer printer = createPrinter(printerDevice);
                        
                        if (printer != null) {
                            selectedItem.mPrinter = printer;
                            selectedItem.mConnected = true;
                            mSelectedPrinterItem = selectedItem;
                            
                            if (mPrinterDeviceMap != null) {
                                mPrinterDeviceMap.put(printerDevice.getDeviceName(), printerDevice);
                            }
                            
                            connectionResult.set(true);
                            broadcastStatus(true, "Printer connected: " + printerDevice.getDeviceName());
                        } else {
                            broadcastStatus(false, "Failed to connect to printer");
                            // After a failed connection, a permission request is made only for
                            // type-4 devices.
                            if (printerDevice.getDeviceType() == 4) {
                                checkUsbPermissions();
                            }
                        }
                    } catch (Exception e) {
                        broadcastStatus(false, "Error connecting to printer: " + e.getMessage());
                    } finally {
                        latch.countDown();
                    }
                });
                
                boolean completed = latch.await(10, TimeUnit.SECONDS);
                if (!completed) {
                    if (mHandler != null) {
                        mHandler.post(() -> broadcastStatus(false, "Connection timeout"));
                    }
                }
            }
        } catch (Exception e) {
            String errorMessage = "Error searching for printer: " + e.getMessage();
            if (mHandler != null) {
                mHandler.post(() -> broadcastStatus(false, errorMessage));
            }
            return false;
        }

        return connectionResult.get();
    }

    /**
     * On a thread with no Looper it broadcasts an error and returns null; otherwise it delegates
     * to connectDevice. Any exception also yields null, which connectToPrinter reports as a failed
     * connection.
     */
    private Printer createPrinter(PrinterDevice printerDevice) {
        try {
            if (Looper.myLooper() == null) {
                if (mHandler != null) {
                    final String deviceName = printerDevice.getDeviceName();
                    mHandler.post(() -> broadcastStatus(false, "Error: Thread issue while connecting to " + deviceName));
                }
                return null;
            }
            return mPrinterManager.connectDevice(printerDevice);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Linear search by device name; items whose name is null never match.
     */
    private PrinterItem findPrinterItem(PrinterDevice printerDevice) {
        if (printerDevice == null || mPrinters == null || mPrinters.isEmpty()) {
            return null;
        }
        for (PrinterItem printer : mPrinters) {
            if (printer.getDeviceName() != null &&
                    printer.getDeviceName().equals(printerDevice.getDeviceName())) {
                return printer;
            }
        }
        return null;
    }

    /**
     * Checks and requests permissions for all USB devices
     */
    private void checkAndRequestAllUsbPermissions() {
        // Requests permission for every attached USB device lacking it, not only printers, all
        // sharing one PendingIntent. From onCreate's delayed posts this runs on the main thread:
        // three such devices block it for 1.5 s.
        try {
            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            if (usbManager == null) return;

            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            if (deviceList.isEmpty()) return;

            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    this,
                    0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()),
                    PendingIntent.FLAG_MUTABLE
            );

            for (UsbDevice device : deviceList.values()) {
                // A recorded refusal skips every device, so no dialog appears again after one
                // denial.
                if (!usbManager.hasPermission(device) && !usbPermissionDenied) {
                    usbManager.requestPermission(device, pendingIntent);
                    // Add a small delay between permission requests
                    try {
                        // After an interrupt the flag stays set, so each later sleep throws at
                        // once and the remaining requests go out without a pause.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cleans up resources when service is stopping
     */
    private void cleanupResources() {

        // Stop print servers
        if (printServer != null) {
            // The servers are stopped first: the TCP pool gets up to 5 s to finish running jobs
            // before the printer is disconnected below.
            try {
                printServer.stop();
                printServer = null; // Clear reference
            } catch (Exception e) {
            }
        }

        if (httpPrintServer != null) {
            try {
                httpPrintServer.stop();
                httpPrintServer = null; // Clear reference
            } catch (Exception e) {
            }
        }

        // Disconnect printer
        synchronized (printerLock) {
            // dispose only calls disconnect again, which finds mPrinter null and does nothing; the
            // selection is cleared only if neither call throws.
            if (mSelectedPrinterItem != null) {
                try {
                    mSelectedPrinterItem.disconnect();
                    mSelectedPrinterItem.dispose();
                    mSelectedPrinterItem = null; // Clear reference
                } catch (Exception e) {
                }
            }

            if (mPrinterDeviceMap != null) {
                mPrinterDeviceMap.clear();
            }

            if (mPrinters != null) {
                mPrinters.clear();
            }
        }

        // Reset other state
        isSearching = false;
        // With lastReconnectAttempt at 0, the next attemptReconnect passes its 2 s guard at once.
        lastReconnectAttempt = 0;

        // Trigger garbage collection
        System.gc();
    }

    /**
     * Represents a physical printer device with control capabilities
     * Encapsulates printer connection and status management
     */
    public static class PrinterItem {
        /**
         * Pairs lookup data (name, model) with the live Printer and its mConnected flag. The
         * enclosing service reads and writes the private fields directly, which a nested class
         * allows.
         */
        private String mDeviceName;
        private String mManufacturer;
        private String mModel;
        private int mType;
        /**
         * connectToPrinter sets both fields; status checks clear only mConnected; disconnect
         * clears both. Items with mConnected false and a printer still attached can therefore
         * exist.
         */
        private Printer mPrinter = null;
        private boolean mConnected = false;

        public PrinterItem() {
            // -1 until setType is called; connectToPrinter never calls it, so the items it creates
            // keep -1.
            mType = -1;
        }

        public void setDeviceName(String deviceName) {
            mDeviceName = deviceName;
        }

        public void setManufacturer(String manufacturer) {
            mManufacturer = manufacturer;
        }

        public void setModel(String model) {
            mModel = model;
        }

        public void setType(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }

        public String getDeviceName() {
            return mDeviceName;
        }

        public String getManufacturer() {
            return mManufacturer;
        }

        public String getModel() {
            return mModel;
        }

        public void disconnect() {
            // Acts only when a printer is attached. Afterwards connectToPrinter's reuse test
            // fails, so the next connection builds a new Printer.
            if (mPrinter != null) {
                mPrinter.disconnect();
                mPrinter = null;
                mConnected = false;
            }
        }

        /**
         * Same effect as disconnect; it holds no other resources.
         */
        public void dispose() {
            disconnect();
        }
    }

    /**
     * Embedded print server component for handling raw print job reception
     * <p>
     * Key features:
     * - Runs on port 9100
     * - Handles both raw ESC/POS and PNG image data
     * - Manages thread pool for concurrent clients
     * - Automatic printer reconnection attempts
     * - Supports graceful shutdown
     * <p>
     * Implementation details:
     * - Uses fixed thread pool for optimal resource usage
     * - Implements chunked reading for memory efficiency
     * - Processes data through appropriate handlers (text/image)
     * - Ensures clean resource cleanup
     *
     * @see HttpPrintServer for HTTP-based print requests
     */
    private class PrintServer {
        /**
         * Accepts one job per TCP connection: a dedicated accept thread hands each socket to a
         * small pool, and handleClient reads until end of stream, then prints under printerLock.
         * start and stop must be paired on the same object, and startPrintServer builds new ones.
         */
        private static final String TAG = "PrintServer";
        private static final int PORT = 9100;
        /**
         * 10 MB cap on one job, checked before each chunk is appended, so the buffer never goes
         * past it. The HTTP server reuses it as its inflate limit.
         */
        private static final int MAX_RECEIVED_SIZE = 10 * 1024 * 1024; // 10MB
        /**
         * Read buffer size shared by both servers.
         */
        private static final int CHUNK_SIZE = 8192; // 8KB chunks for streaming
        private ServerSocket serverSocket;
        /**
         * stop clears it and closes the socket; the blocked accept then throws, and the loop exits
         * when it re-reads the flag.
         */
        private boolean isRunning = false;
        private Thread serverThread;
        private ExecutorService clientHandlerPool;

        public void start() throws IOException {
            // A second start on a running object returns, so each object binds the port once.
            if (isRunning) {
                return;
            }

            // Throws IOException when the port is already in use, before isRunning is set, so the
            // caller sees the failure and the object stays stopped.
            serverSocket = new ServerSocket(PORT);
            isRunning = true;
            // Use a fixed thread pool to limit concurrent client handlers
            clientHandlerPool = Executors.newFixedThreadPool(3);

            // The pool has three threads and an unbounded queue, so a fourth client waits with its
            // socket open until a handler is free.
            serverThread = new Thread(() -> {
                while (isRunning) {
                    try {
                        // After stop closes the socket, accept throws and the loop ends; other
                        // IOExceptions are ignored and accepting goes on.
                        Socket clientSocket = serverSocket.accept();
                        clientHandlerPool.execute(() -> handleClient(clientSocket));
                    } catch (IOException e) {
                    }
                }
            });
            serverThread.start();
        }

        /**
         * Order: clear the flag, close the socket to unblock accept, let the pool drain for up to
         * 5 s and then interrupt it, and wait up to 1 s for the accept thread.
         */
        public void stop() {
            isRunning = false;
            if (serverSocket != null && !serverSocket.isClosed()) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                }
            }

            if (clientHandlerPool != null) {
                clientHandlerPool.shutdown();
                try {
                    if (!clientHandlerPool.awaitTermination(5, TimeUnit.SECONDS)) {
                        clientHandlerPool.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    clientHandlerPool.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }

            if (serverThread != null && serverThread.isAlive()) {
                try {
                    serverThread.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        /**
         * A job is the whole byte stream up to end of stream, so a sender must close or half-close
         * its side. With the 30 s read timeout a stalled sender throws SocketTimeoutException,
         * which the outer catch reports as a server error.
         */
        private void handleClient(Socket clientSocket) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            ByteArrayOutputStream receivedData = null;
            Bitmap bitmap = null;

            // The timeout applies to each blocking read, not to the whole job.
            try {
                // Set socket timeout to prevent hanging
                clientSocket.setSoTimeout(30000); // 30 seconds timeout

                // Get streams
                inputStream = clientSocket.getInputStream();
                outputStream = clientSocket.getOutputStream();

                // Use byte array buffer for better performance
                byte[] buffer = new byte[CHUNK_SIZE];
                int bytesRead;
                receivedData = new ByteArrayOutputStream();

                // Read data in chunks until the client closes the stream
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // Example: with 10 485 000 bytes held, an 8 192-byte read gives 10 493 192,
                    // more than 10 485 760, so the job is rejected before that chunk is written.
                    if (receivedData.size() + bytesRead > MAX_RECEIVED_SIZE) {
                        throw new IOException("Received data exceeds maximum size of " + MAX_RECEIVED_SIZE + " bytes");
                    }
                    receivedData.write(buffer, 0, bytesRead);
                }

                // A connection that sends nothing skips all the work below and gets no message.
                byte[] fullData = receivedData.toByteArray();

                // Only process if we have data
                if (fullData.length > 0) {
                    // Check if printer is connected
                    UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
                    // Any attached USB device passes this test, not only a printer.
                    // showToastMessage already posts, so the toast takes two main-thread hops.
                    HashMap<String, UsbDevice> deviceList = (usbManager != null) ? usbManager.getDeviceList() : null;

                    if (usbManager == null || deviceList == null || deviceList.isEmpty()) {
                        mHandler.post(() -> showToastMessage("Print failed: No USB devices detected"));
                        mHandler.post(() -> broadcastStatus(false, "Print failed: No USB devices detected"));
                        return;
                    }

                    // The connection is checked in three stages: ensurePrinterConnection, then a
                    // reconnect with a 3 s wait, then waitForPrinterConnection's up to 3 tries.
                    // Each success re-initializes the printer.
                    if (!ensurePrinterConnection()) {
                        // Add a retry if connection failed
                        attemptReconnect();
                        // Wait a moment for reconnection
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }

                        // Check again
                        if (!ensurePrinterConnection()) {
                            mHandler.post(() -> showToastMessage("Print failed: Could not connect to printer"));
                            mHandler.post(() -> broadcastStatus(false, "Print failed: Could not connect to printer"));
                            return;
                        }
                    }

                    if (!waitForPrinterConnection(3, 2000)) { // Try 3 times with 2 second delay
                        mHandler.post(() -> showToastMessage("Print failed: Printer not connected"));
                        mHandler.post(() -> broadcastStatus(false, "Print failed: Printer not connected"));
                        return;
                    }

                    try {
                        synchronized (printerLock) {
                            // Set inside the lock so the status loop skips probing during the job;
                            // the finally clears it under the same lock.
                            isPrinting = true;
                            
                            if (mSelectedPrinterItem == null || mSelectedPrinterItem.mPrinter == null || !mSelectedPrinterItem.mConnected) {
                                throw new Exception("Printer connection lost, please reconnect");
                            }
                            
                            // Initialize printer with the new connection
                            try {
                                // Initialize then probe. On failure the item is marked
                                // disconnected, isPrinting is cleared, and a reconnect is
                                // requested before waiting.
                                mSelectedPrinterItem.mPrinter.initialize();
                                // Verify printer is responding
                                try {
                                    mSelectedPrinterItem.mPrinter.getStatus();
                                } catch (Exception e) {
                                    throw new Exception("Printer not responding after initialization");
                                }
                            } catch (Exception e) {
                                mSelectedPrinterItem.mConnected = false;
                                isPrinting = false; // Reset printing flag
                                
                                // Try to reconnect, letting go of printerLock while waiting
                                attemptReconnect();
                                // wait releases printerLock so the discovery worker can clear and
                                // replace the selection. No code here notifies printerLock, so
                                // this returns after 3 s unless interrupted or woken spuriously.
                                // ensurePrinterConnection then re-enters the lock this thread
                                // holds again.
                                printerLock.wait(3000);
                                
                                if (!ensurePrinterConnection()) {
                                    throw new Exception("Failed to reconnect printer: " + e.getMessage());
                                }
                                // Set printing flag again for the new connection
                                isPrinting = true;
                                
                                // Try to initialize again
                                try {
                                    mSelectedPrinterItem.mPrinter.initialize();
                                } catch (Exception ex) {
                                    throw new Exception("Failed to initialize printer after reconnect: " + ex.getMessage());
                                }
                            }

                            // Routing: a PNG signature with more than 10 bytes prints as a bitmap;
                            // otherwise 2 to 10 bytes go to the drawer check and longer data to
                            // direct I/O. A 1-byte job matches no branch and is dropped without a
                            // message.
                            if (isPngHeader(fullData) && fullData.length > 10) {
                                try {
                                    bitmap = decodePngImage(fullData);
                                    if (bitmap == null) {
                                        throw new Exception("Failed to decode PNG image");
                                    }

                                    // Resize image only if needed and maintain quality
                                    boolean needsScaling = false;
                                    Bitmap scaledBitmap = bitmap;

                                    try {
                                        // Example: a 1024×3000 image scales by 0.5 to 512×1500 and
                                        // prints in strips of 512, 512 and 476 rows.
                                        if (bitmap.getWidth() > 512) {
                                            float scale = 512.0f / bitmap.getWidth();
                                            int newWidth = 512;
                                            int newHeight = (int) (bitmap.getHeight() * scale);
                                            scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                                            needsScaling = true;
                                        }

                                        // Verify image dimensions before printing
                                        if (scaledBitmap.getWidth() > 512) {
                                            throw new Exception("Image width still exceeds 512: " + scaledBitmap.getWidth());
                                        }
                                        
                                        // Dimension validation
                                        if (scaledBitmap.isRecycled() || scaledBitmap.getWidth() <= 0 || scaledBitmap.getHeight() <= 0) {
                                            throw new Exception("Invalid bitmap state");
                                        }

                                        // Alignment 1, threshold 88 and no dithering are passed
                                        // through to printBitmap unchanged.
                                        boolean printSuccess = printLargeImage(scaledBitmap, 1, 88, false);
                                        if (!printSuccess) {
                                            throw new Exception("Printer reported failure during image printing");
                                        }
                                    } catch (OutOfMemoryError e) {
                                        // Turns the error into an Exception so the outer handler
                                        // reports it as a print error instead of letting it leave
                                        // the pool thread.
                                        throw new Exception("Out of memory during image processing");
                                    } catch (Exception e) {
                                        throw e;
                                    } finally {
                                        // Clean up scaled bitmap if we created one
                                        if (needsScaling && scaledBitmap != null && !scaledBitmap.isRecycled()) {
                                            // Only the scaled copy is recycled here; when no
                                            // scaling happened, scaledBitmap is the original,
                                            // which the outer finally recycles once.
                                            scaledBitmap.recycle();
                                        }
                                    }

                                    // Ensure final operations are completed
                                    try {
                                        // Feed and cut failures are ignored, since the image has
                                        // already printed.
                                        mSelectedPrinterItem.mPrinter.lineFeed(4);
                                        mSelectedPrinterItem.mPrinter.cutPaper();
                                    } catch (Exception e) {
                                    }

                                    // Verify printer is ready
                                    try {
                                        // After 200 ms the probe only chooses the toast text; both
                                        // outcomes broadcast connected=true.
                                        Thread.sleep(200);
                                        mSelectedPrinterItem.mPrinter.getStatus();
                                        mHandler.post(() -> showToastMessage("Print successful"));
                                        mHandler.post(() -> broadcastStatus(true, "Print successful"));
                                    } catch (Exception e) {
                                        mHandler.post(() -> showToastMessage("Print completed (verification failed)"));
                                        mHandler.post(() -> broadcastStatus(true, "Print completed"));
                                    }
                                } finally {
                                    if (bitmap != null && !bitmap.isRecycled()) {
                                        bitmap.recycle();
                                        bitmap = null;
                                    }
                                }
                            } else if (fullData.length >= 2 && fullData.length <= 10) {
                                try {
                                    // Both drawer indexes 0 and 1 are kicked. Short data that is
                                    // not a KD command is dropped without a message, and kick
                                    // errors are swallowed.
                                    if (isKDCommand(fullData)) {
                                        // Kick out both cash drawers
                                        mSelectedPrinterItem.mPrinter.kickOutDrawer(0);
                                        mSelectedPrinterItem.mPrinter.kickOutDrawer(1);
                                    }
                                } catch (Exception e) {
                                }
                            } else if (fullData.length > 10) {
                                try {
                                    // The bytes go to the printer unchanged. A nonzero result is
                                    // reported as a print error in the inner catch, so the outer
                                    // handler never sees it.
                                    int result = mSelectedPrinterItem.mPrinter.executeDirectIO(fullData);
                                    if (result != 0) {
                                        throw new Exception("Print operation failed with result: " + result);
                                    }
                                } catch (Exception e) {
                                    final String errorMessage = e.getMessage();
                                    mHandler.post(() -> showToastMessage("Print error: " + errorMessage));
                                    mHandler.post(() -> broadcastStatus(false, "Print error: " + errorMessage));
                                }
                            }
                        }
                    } catch (Exception e) {
                        final String errorMessage = e.getMessage();
                        mHandler.post(() -> showToastMessage("Print error: " + errorMessage));
                        mHandler.post(() -> broadcastStatus(false, "Print error: " + errorMessage));
                    }
                }
            } catch (Exception e) {
                final String errorMessage = e.getMessage();
                mHandler.post(() -> showToastMessage("Print server error: " + errorMessage));
                mHandler.post(() -> broadcastStatus(false, "Print server error: " + errorMessage));
            } finally {
                synchronized (printerLock) {
                    // Runs on every exit, including the early returns before printing, so
                    // isPrinting never stays set after a job.
                    isPrinting = false; // Make sure to reset printing flag
                }
                // Clean up resources in reverse order
                if (receivedData != null) {
                    try {
                        receivedData.close();
                    } catch (IOException e) {
                    }
                }
                try {
                    if (outputStream != null) outputStream.close();
                    if (inputStream != null) inputStream.close();
                    // Closing the socket also closes its streams; close errors are ignored because
                    // the job is already finished.
                    clientSocket.close();
                } catch (IOException e) {
                }
            }
        }

        /**
         * Helper method to print large images in chunks
         */
        private boolean printLargeImage(Bitmap bitmap, int align, int threshold, boolean dither) {
            // Cuts the image into strips of at most 512 rows with createBitmap and prints each at
            // full width, recycling it afterwards. Example: 1100 rows print as 512, 512 and 76.
            // The first nonzero result or OutOfMemoryError returns false; strips already sent stay
            // printed.
            final int CHUNK_HEIGHT = 512;
            int totalHeight = bitmap.getHeight();
            int width = bitmap.getWidth();

            for (int yPos = 0; yPos < totalHeight; yPos += CHUNK_HEIGHT) {
                try {
                    int currentHeight = Math.min(CHUNK_HEIGHT, totalHeight - yPos);
                    Bitmap chunk = Bitmap.createBitmap(bitmap, 0, yPos, width, currentHeight);

                    int result = mSelectedPrinterItem.mPrinter.printBitmap(chunk, align, width, threshold, dither);
                    chunk.recycle();

                    if (result != 0) {
                        return false;
                    }
                } catch (OutOfMemoryError e) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * HTTP endpoint handler for print-related requests
     * <p>
     * Provides RESTful interface for print operations:
     * - Accepts PNG image data via PUT/POST
     * - Handles direct printer commands
     * - Manages printer connection state
     * - Provides status responses
     * <p>
     * Features:
     * - JSON request parsing
     * - Base64 decoding for binary data
     * - Automatic printer connection verification
     * - Proper HTTP status codes
     * - Error handling and reporting
     *
     * @see PrintServer for raw TCP print job handling
     */
    private class HttpPrintServer extends NanoHTTPD {
        /**
         * Serves print requests over HTTP through NanoHTTPD: POST and PUT carry a form field
         * "data" holding Base64 of raw-deflated bytes, with "p" naming the type; other methods use
         * the parameter map's text. Each request waits for the printer, prints without taking
         * printerLock, and maps the outcome to a status code.
         */
        private static final String TAG = "HttpPrintServer";
        /**
         * NanoHTTPD's default start binds this port on all interfaces.
         */
        private static final int PORT = 8080;
        private static final int READ_TIMEOUT = 30000; // 30 seconds
        /**
         * Only records whether start and stop ran; nothing else in the class reads it.
         */
        private boolean isRunning = false;

        /**
         * Gson target for JSON shaped like {"print": {"term": {"data": "text"}}}; "print" becomes
         * a map of nested objects.
         */
        private class PrintRequest {
            public Map<String, Object> print;
        }



        /**
         * The constructor only records the port; binding happens in start, which is where a port
         * conflict throws.
         */
        public HttpPrintServer() throws IOException {
            super(PORT);
        }

        @Override
        public void start() throws IOException {
            // The flag is set only after super.start returns, so a failed bind leaves it false.
            super.start();
            isRunning = true;
        }

        @Override
        public void stop() {
            super.stop();
            isRunning = false;
        }

        /**
         * Extract print data from JSON request
         *
         * @param data Raw JSON data from the request
         * @return Print data as byte array
         * @throws IOException If JSON parsing fails or required fields are missing
         */
        private byte[] extractPrintData(byte[] data) throws IOException {
            // Gson turns the nested objects into maps, so the casts below succeed for well-formed
            // input. A non-object "term" or non-string "data" raises ClassCastException, which
            // becomes an IOException like the other format errors.
            try {
                String jsonStr = new String(data, StandardCharsets.UTF_8);

                // Parse JSON using Gson
                Gson gson = new Gson();

                try {
                    // A body that is empty or only whitespace makes fromJson return null, which
                    // the check below reports as a missing "print" field.
                    PrintRequest request = gson.fromJson(jsonStr, PrintRequest.class);

                    if (request == null || request.print == null) {
                        throw new IOException("Invalid JSON format: missing 'print' field");
                    }

                    @SuppressWarnings("unchecked")
                    Map<String, Object> termMap = (Map<String, Object>) request.print.get("term");

                    if (termMap == null) {
                        throw new IOException("Missing 'term' field in print data");
                    }

                    String termData = (String) termMap.get("data");

                    if (termData == null) {
                        throw new IOException("Missing 'data' field in term");
                    }

                    // Returns the UTF-8 bytes of the "data" text as they are, with no Base64 or
                    // inflate step.
                    return termData.getBytes(StandardCharsets.UTF_8);
                } catch (ClassCastException e) {
                    throw new IOException("Invalid JSON structure", e);
                }
            } catch (JsonSyntaxException e) {
                throw new IOException("Invalid JSON format", e);
            }
        }

        /**
         * Decode request data from base64 and inflate it (raw deflate)
         */
        private byte[] decodeRequestData(String encodedData) throws IOException {
            // Base64 (DEFAULT accepts line breaks), then raw DEFLATE: Inflater(true) expects no
            // zlib header or checksum. The output limit of 10 MB bounds the memory a small
            // compressed request can expand into.
            try {
                byte[] base64Data = Base64.decode(encodedData, Base64.DEFAULT);
                // InflaterInputStream does not end an Inflater it was given, so the finally below
                // calls end to free its native memory, on error paths too.
                Inflater inflater = new Inflater(true);

                try (ByteArrayInputStream bais = new ByteArrayInputStream(base64Data);
                     InflaterInputStream iis = new InflaterInputStream(bais, inflater);
                     ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

                    byte[] buffer = new byte[PrintServer.CHUNK_SIZE];
                    int len;
                    while ((len = iis.read(buffer)) != -1) {
                        if (baos.size() + len > PrintServer.MAX_RECEIVED_SIZE) {
                            throw new IOException("Decompressed data exceeds maximum size of "
                                    + PrintServer.MAX_RECEIVED_SIZE + " bytes");
                        }
                        baos.write(buffer, 0, len);
                    }

                    return baos.toByteArray();
                } finally {
                    inflater.end();
                }
            } catch (IllegalArgumentException e) {
                // Malformed Base64 makes Base64.decode throw IllegalArgumentException, mapped to
                // IOException so serve answers 400.
                throw new IOException("Invalid base64 data", e);
            } catch (IOException e) {
                throw e;
            }
        }

        @Override
        public Response serve(IHTTPSession session) {
            // Any exception not handled earlier reaches the last catch and becomes a 500, so
            // NanoHTTPD always gets a response object.
            Method method = session.getMethod();

            try {
                byte[] data = null;

                // parseBody must run before getParms, or form fields in a POST body are not in the
                // parameter map.
                if (Method.PUT.equals(method) || Method.POST.equals(method)) {
                    Map<String, String> files = new HashMap<>();

                    // Parse the request body
                    session.parseBody(files);

                    // Get request parameters
                    Map<String, String> parms = session.getParms();
                    String encodedData = parms.get("data");
                    String printType = parms.get("p");

                    // A missing field answers 400 before any printer check, so the client gets it
                    // at once.
                    if (encodedData == null) {
                        return newFixedLengthResponse(Response.Status.BAD_REQUEST,
                                "text/plain", "No data received");
                    }

                    try {
                        data = decodeRequestData(encodedData);
                    } catch (IOException e) {
                        return newFixedLengthResponse(Response.Status.BAD_REQUEST,
                                "text/plain", "Failed to process request data: " + e.getMessage());
                    }

                    // Check if printer is connected with retries
                    if (!waitForPrinterConnection(3, 2000)) { // Try 3 times with 2 second delay
                        // Up to 3 checks about 2 s apart; if none succeeds the client gets 503.
                        return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE,
                                "text/plain", "Failed to connect to printer after multiple attempts");
                    }

                    // Handle different print types
                    if ("png".equals(printType) && data.length > 10) {
                        // With p=png and more than 10 bytes, the inflated bytes go to
                        // executeDirectIO unchanged after initialize; this path does not decode
                        // them as an image. Result 0 answers 200, anything else 500.
                        try {
                            // Initialize printer before executing direct I/O
                            mSelectedPrinterItem.mPrinter.initialize();
                            
                            // Try direct I/O for PNG data
                            int result = mSelectedPrinterItem.mPrinter.executeDirectIO(data);
                            if (result == 0) {
                                return newFixedLengthResponse(Response.Status.OK,
                                        "text/plain", "Print job completed successfully");
                            } else {
                                String errorMsg = "Print operation failed with result: " + result;
                                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR,
                                        "text/plain", errorMsg);
                            }
                        } catch (Exception e) {
                            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR,
                                    "text/plain", "Print operation failed: " + e.getMessage());
                        }
                    } else if (data.length >= 2 && data.length <= 10) {
                        // Check for direct cash drawer KD command or text representation
                        try {
                            // Only handle cash drawer opening for actual KD commands
                            if (isKDCommand(data)) {
                                // Short data always answers 200, whether or not it was a KD
                                // command.
                                mSelectedPrinterItem.mPrinter.kickOutDrawer(0);
                                mSelectedPrinterItem.mPrinter.kickOutDrawer(1); // Try other drawer too
                            }

                            return newFixedLengthResponse(Response.Status.OK,
                                    "text/plain", "Command executed successfully");
                        } catch (Exception e) {
                            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR,
                                    "text/plain", "Failed to process command: " + e.getMessage());
                        }
                    }
                } else {
                    // Other methods: use the request parameters as data
                    data = session.getParameters().toString().getBytes(StandardCharsets.UTF_8);
                }

                // For other types of data or if the specific handling above didn't work,
                // try to use the standard print method

                // Check if printer is connected with retries
                if (!waitForPrinterConnection(3, 2000)) { // Try 3 times with 2 second delay
                    // POST and PUT bodies that matched neither branch above wait for the printer a
                    // second time, up to about 4 s more.
                    return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE,
                            "text/plain", "Failed to connect to printer after multiple attempts");
                }

                // Generic routing: a PNG signature prints as an image, 2 to 10 bytes go to the
                // drawer check, and anything else is a 400. A GET with no query gives the two
                // bytes {} from the empty map's text, which is not a KD command and answers 200.
                if (isPngHeader(data)) {
                    try {
                        // Initialize printer before printing
                        mSelectedPrinterItem.mPrinter.initialize();
                        
                        // Unlike the TCP path, the image is not scaled: it prints at its own
                        // width. Images up to 512 rows go out in one printBitmap call; taller ones
                        // go through printLargeImage.
                        Bitmap bitmap = decodePngImage(data);
                        if (bitmap == null) {
                            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Failed to decode image data");
                        }

                        // Print the image
                        int targetWidth = bitmap.getWidth();
                        int alignment = 1;
                        int threshold = 88;
                        boolean dither = false;
                        boolean printSuccess;

                        // Check if image needs to be split
                        if (bitmap.getHeight() > 512) {
                            printSuccess = printLargeImage(bitmap, alignment, threshold, dither);
                        } else {
                            int result = mSelectedPrinterItem.mPrinter.printBitmap(bitmap, alignment, targetWidth, threshold, dither);
                            printSuccess = (result == 0);
                        }

                        if (printSuccess) {
                            // Feed and cut run only after a successful print; an exception from
                            // either turns the response into a 500 although the image has printed.
                            mSelectedPrinterItem.mPrinter.lineFeed(4);
                            mSelectedPrinterItem.mPrinter.cutPaper();

                            return newFixedLengthResponse(Response.Status.OK,
                                    "text/plain", "Print job completed successfully");
                        } else {
                            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR,
                                    "text/plain", "Print operation failed");
                        }

                    } catch (Exception e) {
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR,
                                "text/plain", "Print operation failed: " + e.getMessage());
                    }
                } else if (data.length >= 2 && data.length <= 10) {
                    // Try to handle as a direct command if it's short
                    try {
                        // Check for KD command
                        if (isKDCommand(data)) {
                            mSelectedPrinterItem.mPrinter.kickOutDrawer(0);
                            mSelectedPrinterItem.mPrinter.kickOutDrawer(1); // Try other drawer too
                        }

                        return newFixedLengthResponse(Response.Status.OK,
                                "text/plain", "Command executed successfully");
                    } catch (Exception e) {
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR,
                                "text/plain", "Failed to process command: " + e.getMessage());
                    }
                }

                // Reached by a body that is not PNG and lies outside 2 to 10 bytes, such as one
                // byte or a 50-byte text.
                return newFixedLengthResponse(Response.Status.BAD_REQUEST,
                        "text/plain", "Invalid request format");
            } catch (Exception e) {
                // parseBody failures and other unexpected exceptions end here, with the exception
                // message in the reply.
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR,
                        "text/plain", "Internal server error: " + e.getMessage());
            }
        }

        /**
         * Helper method to print large images by splitting them into chunks
         */
        private boolean printLargeImage(Bitmap bitmap, int align, int threshold, boolean dither) {
            // Same strip logic as PrintServer's copy: at most 512 rows per printBitmap call at
            // full width. Example: 1300 rows print as 512, 512 and 276, stopping at the first
            // nonzero result or OutOfMemoryError.
            final int CHUNK_HEIGHT = 512;
            int totalHeight = bitmap.getHeight();
            int width = bitmap.getWidth();

            for (int yPos = 0; yPos < totalHeight; yPos += CHUNK_HEIGHT) {
                try {
                    int currentHeight = Math.min(CHUNK_HEIGHT, totalHeight - yPos);
                    Bitmap chunk = Bitmap.createBitmap(bitmap, 0, yPos, width, currentHeight);

                    int result = mSelectedPrinterItem.mPrinter.printBitmap(chunk, align, width, threshold, dither);
                    chunk.recycle();

                    if (result != 0) {
                        return false;
                    }
                } catch (OutOfMemoryError e) {
                    return false;
                }
            }
            return true;
        }
    }
}
