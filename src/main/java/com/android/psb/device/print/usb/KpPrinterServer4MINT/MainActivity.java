/*
 * Runs the app's single screen, which starts PrinterService in the foreground, finds USB printers
 * and asks the user for USB access to them. PrinterManager discovery reports back through
 * printerHandler, which connects a discovered printer when permission is already held or asks for
 * permission when it is not. PrinterService reports its own state through a broadcast that
 * mStatusReceiver shows on screen. mUsbReceiver handles attach, detach and permission replies, and
 * it shares retryCount and mSelectedPrinterItem with the other handlers. onCreate registers the
 * receivers and starts discovery before it posts the service start, and onResume either starts the
 * service or asks it to search again.
 */
package com.android.psb.device.print.usb.KpPrinterServer4MINT;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelribex.printer.Printer;
import com.pelribex.printer.PrinterDevice;
import com.pelribex.printer.PrinterManager;

import java.util.HashMap;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    private static final String ACTION_USB_PERMISSION = "com.android.psb.device.print.usb.demo.USB_PERMISSION";

    private Context mContext;
    private PrinterManager mPrinterManager;
    private TextView mStatusText;
    private ProgressBar mProgressBar;
    /**
     * Bound to the main Looper, so work posted here runs on the UI thread even when it is posted
     * from the restart button's background thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private UsbManager mUsbManager;
    private PendingIntent mPermissionIntent;
    private HashMap<String, PrinterDevice> mPrinterDeviceMap = new HashMap<>();
    /**
     * Holds the printer that connectPrinter last tried. It is replaced on each connect attempt and
     * set to null on a connection-failure message or a USB detach.
     */
    private PrinterItem mSelectedPrinterItem;
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Counts permission requests made again after a denial. It is reset to 0 on attach, detach and
     * grant, and onResume only asks for permission while it is 0.
     */
    private int retryCount = 0;
    private TextView mServiceStatusText;
    private TextView mIpAddressText;
    private TextView mPortText;
    private Button mRestartServiceButton;
    /**
     * Both flags are written only by mStatusReceiver from PrinterService's broadcast. They hold
     * the last reported state, not a live check.
     */
    private boolean isServiceRunning = false;
    private boolean isPrinterConnected = false;

    /**
     * Receives PrinterManager's callbacks on the main thread, keyed by msg.what as labelled below.
     * For the connected and discovered cases, msg.obj carries the PrinterDevice, and a null obj
     * makes the case do nothing.
     */
    private final Handler printerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: // printer connected
                    PrinterDevice connectedDevice = (PrinterDevice) msg.obj;
                    if (connectedDevice != null) {
                        updateStatus("Printer connected: " + connectedDevice.getDeviceName());
                        mSelectedPrinterItem.mConnected = true;
                        mProgressBar.setVisibility(View.GONE);
                        updateServiceStatus(true);
                    }
                    break;

                case 3: // connection failed, lost or disconnected
                case 4:
                case 5:
                    updateStatus("Printer connection failed or disconnected");
                    mSelectedPrinterItem = null;
                    updateServiceStatus(false);
                    break;

                case 62: // discovery started
                    updateStatus("Starting printer discovery...");
                    break;

                case 65: // device discovered
                    PrinterDevice device = (PrinterDevice) msg.obj;
                    if (device != null) {
                        updateStatus("Found USB printer: " + device.getDeviceName());
                        // The device context is cast to UsbDevice for the permission check. When
                        // permission is missing, only a request is made here: the granted branch
                        // of mUsbReceiver only updates the status, so connectPrinter runs only
                        // from this case on a later discovery message.
                        UsbDevice usbDevice = (UsbDevice) device.getDeviceContext();
                        if (!hasUsbPermission(usbDevice)) {
                            requestUsbPermission(usbDevice);
                        } else {
                            connectPrinter(device);
                        }
                    }
                    break;

                case 79: // discovery finished
                    updateStatus("Printer discovery finished");
                    break;
            }
        }
    };

    /**
     * Missing boolean extras default to false, so a broadcast without them shows the service as
     * Off. The message extra may be null and is checked before use.
     */
    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PrinterService.ACTION_PRINTER_STATUS_CHANGED.equals(intent.getAction())) {
                boolean isConnected = intent.getBooleanExtra(PrinterService.EXTRA_PRINTER_CONNECTED, false);
                boolean serviceRunning = intent.getBooleanExtra(PrinterService.EXTRA_SERVICE_RUNNING, false);
                String statusMessage = intent.getStringExtra(PrinterService.EXTRA_STATUS_MESSAGE);
                
                Log.d(TAG, "Received status update - Service: " + serviceRunning + 
                      ", Printer: " + isConnected + ", Message: " + statusMessage);
                
                // Update status
                isServiceRunning = serviceRunning;
                isPrinterConnected = isConnected;
                
                runOnUiThread(() -> {
                    // Update service status
                    mServiceStatusText.setText("Service Status: " + 
                        (isServiceRunning ? "On" : "Off"));
                    
                    // If there is a status message, display it
                    if (statusMessage != null && !statusMessage.isEmpty()) {
                        updateStatus(statusMessage);
                    }
                    
                    // Show progress only while searching for a printer
                    if (statusMessage != null && statusMessage.toLowerCase().contains("searching")) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    } else {
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        }
    };

    /**
     * The order matters here. Receivers are registered and discovery starts at once, the service
     * start is posted 1 s later, and its running check comes 2 s after that, about 3 s after
     * launch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContext = this;
        mStatusText = findViewById(R.id.status_text);
        mProgressBar = findViewById(R.id.progressBar);
        mServiceStatusText = findViewById(R.id.service_status_text);
        mIpAddressText = findViewById(R.id.ip_address_text);
        mPortText = findViewById(R.id.port_text);
        mRestartServiceButton = findViewById(R.id.btn_restart_service);

        // Initialize status display
        mServiceStatusText.setText("Service Status: Off");
        mStatusText.setText("Initializing...");

        // Get network information
        updateNetworkInfo();

        // Add restart service button click event
        mRestartServiceButton.setOnClickListener(v -> {
            // Disable button to avoid duplicate clicks
            mRestartServiceButton.setEnabled(false);
            
            mProgressBar.setVisibility(View.VISIBLE);
            updateStatus("Restarting service...");
            
            // Execute forced restart and connection in background
            new Thread(() -> {
                try {
                    forceRestartServiceAndConnect();
                    
                    // Set button enabled after 30 seconds
                    mHandler.postDelayed(() -> {
                        mRestartServiceButton.setEnabled(true);
                    }, 30000);
                } catch (Exception e) {
                    Log.e(TAG, "Error restarting service: " + e.getMessage());
                    runOnUiThread(() -> {
                        updateStatus("Error restarting service: " + e.getMessage());
                        mProgressBar.setVisibility(View.GONE);
                        mRestartServiceButton.setEnabled(true);
                    });
                }
            }).start();
        });

        // Initialize USB manager
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // PrinterManager delivers its callbacks to printerHandler, so discovery results reach the
        // connect and permission logic through handleMessage.
        mPrinterManager = new PrinterManager(this, printerHandler, null);
        mPrinterManager.startDiscovery(4);
        
        // Register receiver
        try {
            registerReceiver();
            // Register status receiver
            IntentFilter statusFilter = new IntentFilter(PrinterService.ACTION_PRINTER_STATUS_CHANGED);
            registerReceiver(mStatusReceiver, statusFilter);
        } catch (Exception e) {
            Log.e(TAG, "Error registering receivers: " + e.getMessage());
        }

        // Run in main thread
        mHandler.postDelayed(() -> {
            updateStatus("Starting service...");
            startPrintServer();
            
            // Check service status
            mHandler.postDelayed(() -> {
                if (isServiceRunning(PrinterService.class)) {
                    updateServiceStatus(true);
                    updateStatus("Service started successfully");
                }
            }, 2000);
        }, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Check service status
        if (!isServiceRunning(PrinterService.class)) {
            Log.d(TAG, "Service not running, starting service");
            startPrintServer();
        } else {
            Log.d(TAG, "Service already running, checking printer status");
            // Request search for printer status update
            Intent intent = new Intent(this, PrinterService.class);
            intent.setAction("SEARCH_PRINTER");
            // From API 26, a service started this way must call startForeground soon after it
            // starts, so each start path in this class picks the call by SDK level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }

        // Check USB permission
        if (mUsbManager != null) {
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            if (!deviceList.isEmpty()) {
                for (UsbDevice device : deviceList.values()) {
                    // After a denial only mUsbReceiver's retries ask again: the denied dialog's
                    // closing resumes this screen, and asking here would prompt without end.
                    if (!hasUsbPermission(device) && retryCount == 0) {
                        Log.d(TAG, "Requesting permission for USB device: " + device.getDeviceName());
                        requestUsbPermission(device);
                    } else {
                        Log.d(TAG, "Permission held or denied for USB device: " + device.getDeviceName());
                    }
                }
            } else {
                Log.d(TAG, "No USB devices found");
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        try {
            // Cancel receivers
            unregisterReceiver(mStatusReceiver);
            unregisterReceiver(mUsbReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Error unregistering receiver: " + e.getMessage());
        }
    }

    /**
     * Callable from any thread, because the text change is posted to the UI thread. Calls made
     * before mStatusText is set are dropped without being logged.
     */
    private void updateStatus(final String status) {
        if (mStatusText != null) {
            runOnUiThread(() -> {
                mStatusText.setText(status);
                Log.d(TAG, "Status updated: " + status);
            });
        }
    }

    /**
     * Matches by fully qualified class name. On API 26 and later, getRunningServices returns only
     * the caller's own services, which is enough for PrinterService in this app.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }


    private void updateServiceStatus(boolean isRunning) {
        if (mServiceStatusText != null) {
            runOnUiThread(() -> {
                String statusText = "Service Status: " + (isRunning ? "On" : "Off");
                mServiceStatusText.setText(statusText);
                Log.d(TAG, "Service status updated: " + statusText);
            });
        }
    }

    /**
     * The port text is a fixed string and is not read from the service's settings.
     */
    private void updateNetworkInfo() {
        // get IP address
        String ipAddress = getLocalIpAddress();
        if (mIpAddressText != null) {
            // if IP address is null, display "Unknown"
            mIpAddressText.setText("IP Address: " + (ipAddress != null ? ipAddress : "Unknown"));
        }
        if (mPortText != null) {
            mPortText.setText("Ports: 9100 (Raw), 8080 (HTTP)");
        }
    }

    private String getLocalIpAddress() {
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int ipAddress = wifiInfo.getIpAddress();
                
                return String.format("%d.%d.%d.%d",
                    (ipAddress & 0xff),
                    (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff),
                    (ipAddress >> 24 & 0xff));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting IP address: " + e.getMessage());
        }
        return null;
    }

    /**
     * Handles attach, detach and permission replies together, and all three reset retryCount
     * except a denial. On detach, only the local flag is cleared: the Printer held by the item is
     * not disconnected here.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                updateStatus("USB device attached");
                retryCount = 0;
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                updateStatus("USB device detached");
                if (mSelectedPrinterItem != null) {
                    mSelectedPrinterItem.mConnected = false;
                    mSelectedPrinterItem = null;
                }
                retryCount = 0;
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    // EXTRA_DEVICE may be null. A grant with a null device changes nothing, while
                    // a denial with a null device still schedules a retry, which
                    // requestUsbPermission ignores.
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            updateStatus("USB permission granted");
                            retryCount = 0;
                        }
                    } else {
                        updateStatus("USB permission denied");
                        // A denial retries at most three times, each after 3 s. The count goes
                        // 0→1, 1→2, 2→3 on the first three denials, and a fourth denial finds 3 <
                        // 3 false, so at most four dialogs appear. The posted message reads
                        // retryCount when it runs, not when it is posted.
                        if (retryCount < MAX_RETRY_COUNT) {
                            retryCount++;
                            mHandler.postDelayed(() -> {
                                updateStatus("Retrying connection... (" + retryCount + "/" + MAX_RETRY_COUNT + ")");
                                requestUsbPermission(device);
                            }, 3000);
                        }
                    }
                }
            }
        }
    };

    /**
     * Checks for null first, so a device context that is not present yields false without calling
     * UsbManager.
     */
    private boolean hasUsbPermission(UsbDevice device) {
        return device != null && mUsbManager.hasPermission(device);
    }

    /**
     * Every call builds an identical Intent with request code 0, so one PendingIntent serves all
     * devices. The device being answered arrives in EXTRA_DEVICE, which the system fills in, so the
     * PendingIntent is mutable. The action must match the filter set up in registerReceiver().
     */
    private void requestUsbPermission(UsbDevice device) {
        if (device != null) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, 
                new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
            mUsbManager.requestPermission(device, pendingIntent);
        }
    }

    /**
     * This no-argument overload is the app's own method, and its inner call is
     * Context.registerReceiver with a filter. The PendingIntent built here matches the one
     * requestUsbPermission builds, because the action, package and request code are the same.
     */
    private void registerReceiver() {
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, 
            new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
        
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mUsbReceiver, filter);
    }

    /**
     * START_SERVICE is the action sent by onCreate and onResume, while a restart sends
     * FORCE_START_SERVICE and FORCE_DISCOVER_PRINTER.
     */
    private void startPrintServer() {
        Intent intent = new Intent(this, PrinterService.class);
        intent.setAction("START_SERVICE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        updateStatus("Starting printer service...");
    }

    /**
     * Runs on the restart button's worker thread. The steps go stop service, wait, start with
     * FORCE_START_SERVICE, wait, request missing USB permissions, wait, then
     * FORCE_DISCOVER_PRINTER. Each interrupted sleep restores the interrupt flag and carries on
     * with the next step instead of stopping.
     */
    private void forceRestartServiceAndConnect() {
        updateStatus("Restarting service and connecting printer...");
        mProgressBar.setVisibility(View.VISIBLE);
        
        // Check and stop existing service
        if (isServiceRunning(PrinterService.class)) {
            Log.d(TAG, "Stopping existing service before restart");
            Intent stopIntent = new Intent(this, PrinterService.class);
            stopService(stopIntent);
            
            // Give some time to ensure service is fully stopped
            try {
                // stopService returns before the service has finished stopping, so the sleep gives
                // it time before the forced start.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        
        // Clean up resources before starting service
        System.gc();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        
        // Start service
        Intent startIntent = new Intent(this, PrinterService.class);
        startIntent.setAction("FORCE_START_SERVICE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startIntent);
        } else {
            startService(startIntent);
        }
        
        updateStatus("Service started, checking USB devices...");
        
        // Add delay to ensure service is fully started
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        
        // Get all USB devices
        if (mUsbManager != null) {
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            
            // Returning here skips the discovery request, so the service gets only
            // FORCE_START_SERVICE when no USB device is attached.
            if (deviceList.isEmpty()) {
                updateStatus("No USB devices found, please check printer connection");
                runOnUiThread(() -> mProgressBar.setVisibility(View.GONE));
                return;
            }
            
            updateStatus("Found " + deviceList.size() + " USB devices, requesting permissions...");
            
            // Request permission for all devices
            for (UsbDevice device : deviceList.values()) {
                if (!hasUsbPermission(device)) {
                    Log.d(TAG, "Requesting USB device permission: " + device.getDeviceName());
                    requestUsbPermission(device);
                    // Short pause between permission requests
                    try {
                        // A pause of 500 ms between requests spaces out the dialogs when several
                        // devices lack permission.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                } else {
                    Log.d(TAG, "Already have USB device permission: " + device.getDeviceName());
                }
            }
        }
        
        // Wait a bit for permissions to be processed
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        
        // Notify service to search for printer
        Intent searchIntent = new Intent(this, PrinterService.class);
        searchIntent.setAction("FORCE_DISCOVER_PRINTER");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(searchIntent);
        } else {
            startService(searchIntent);
        }
        
        updateStatus("Searching for printer...");
        
        // Hide progress after 30 seconds if the search is still shown
        mHandler.postDelayed(() -> {
            if (mProgressBar.getVisibility() == View.VISIBLE) {
                mProgressBar.setVisibility(View.GONE);
                updateStatus("Printer search completed");
            }
        }, 30000);
    }

    /**
     * Each call replaces mSelectedPrinterItem with a new item. When connectDevice returns null,
     * the new item stays selected with mConnected false and no Printer.
     */
    private void connectPrinter(PrinterDevice device) {
        if (device != null) {
            updateStatus("Connecting printer: " + device.getModel());
            
            // Create new PrinterItem
            mSelectedPrinterItem = new PrinterItem();
            mSelectedPrinterItem.setDeviceName(device.getDeviceName());
            mSelectedPrinterItem.setModel(device.getModel());
            mSelectedPrinterItem.setManufacturer(device.getManufacturer());
            
            // Use common PrinterManager to connect
            Printer printer = mPrinterManager.connectDevice(device);

            if (printer != null) {
                mSelectedPrinterItem.mPrinter = printer;
                mSelectedPrinterItem.mConnected = true;
                updateStatus("Printer connected: " + device.getModel());
            } else {
                updateStatus("Failed to connect printer");
            }
        }
    }
}
