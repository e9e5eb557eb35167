/*
 * Gates the app's launch behind three steps, each started from the one before it. The chain is
 * loadPreferences, then checkProperties, then checkUpgrade, then beginDownloadFlow. The properties
 * step and the upgrade step each send a HEAD request for the Last-Modified time and download their
 * file only when that time differs from the one stored in private preferences. The upgrade step
 * can mark the running version as obsolete and show a dialog that either ends the activity or lets
 * the chain continue. beginDownloadFlow then either starts the configured activity directly, or
 * makes sure the expansion file exists. When the file is missing, it starts the downloader service
 * and shows progress through the DownloaderClient callbacks. Once the file is on disk, a
 * background check confirms it before the app starts. The steps share the preferences, the static
 * expansion file list, the connection monitor and the service binder.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aoeu.AppConfig;
import com.aoeu.ConnectionMonitor;
import com.aoeu.DebugSettings;
import com.aoeu.DownloadUtils;
import com.aoeu.DownloaderClient;
import com.aoeu.DownloaderService;
import com.aoeu.DownloaderServiceStubs;
import com.aoeu.ServiceBinder;
import com.aoeu.ServiceStarter;
import com.aoeu.UpgradeXmlHandler;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.nordanix.plugins.astats.util.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Shown as the task root at launch. It implements DownloaderClient so that, after serviceProxy
 * connects, the downloader service can report state and progress through onDownloadStateChanged
 * and onDownloadProgress.
 */
public class DownloaderActivity extends Activity implements DownloaderClient {
    /**
     * Created only in initViews, and only when the expansion files were found missing. A null
     * value means no download is tracked, so onStart, onStop and onDestroy skip connecting and
     * disconnecting.
     */
    private ServiceBinder serviceProxy;

    /**
     * Immutable description of one required file. beginDownloadFlow builds it, and
     * expansionFilesExist and verifyExpansionFiles pass its name and byte size to
     * DownloadUtils.doesFileExist.
     */
    static class ExpansionFile {

        /**
         * Whether this is the main expansion file
         */
        public final boolean isMainFile;

        /**
         * The file name
         */
        public final String fileName;

        /**
         * The size of the file in bytes
         */
        public final long fileSize;

        ExpansionFile(boolean isMain, String name, long size) {
            isMainFile = isMain;
            fileName = name;
            fileSize = size;
        }
    }

    // Status Text View
    private TextView statusText;

    // Progress Text View
    private TextView progressFractionText;
    private TextView progressPercentageText;

    // Progress Bar
    private ProgressBar progressBar;

    // Dashboard View
    private View dashboardView;

    // Cellular Approval View
    private View cellularApprovalView;

    // Progress averageSpeed View
    private TextView averageSpeedText;

    // Progress timeRemaining View
    private TextView timeRemainingText;

    // Pause/Resume button
    private Button pauseButton;

    // Wi-Fi Settings button
    private Button wifiSettingsButton;

    // Required expansion files
    private static ExpansionFile[] expansionFiles;
    /**
     * Static, so the value outlives this activity instance within the process. beginDownloadFlow
     * writes it, and initViews reads it to decide whether a service binder is needed.
     */
    private static boolean expansionFilesValid = false;

    // Proxy to the downloader service, set once connected
    private DownloaderService downloaderService;

    /**
     * Created on the properties task's worker thread. beginDownloadFlow or onDestroy stops it and
     * clears it, whichever runs first.
     */
    private ConnectionMonitor connectionMonitor;

    // Cached preferences
    private SharedPreferences preferences;

    // The current status message code
    private int statusCode;

    // Whether the download is currently paused
    private boolean paused;

    /**
     * Read by the verification loop before each file is checked. The cancel-verify button and
     * onDestroy set it, and either one makes the check return false at the next file.
     */
    private boolean verifyCancelled;

    /**
     * Stores the flag that the pause click handler reads. The label names the action the next
     * click will perform: when the download is paused, the button reads resume.
     */
    private void updatePauseButton(boolean paused) {
        Resources r = getResources();
        String packageName = getPackageName();
        this.paused = paused;
        // Resources are looked up by name at runtime through getIdentifier instead of generated
        // constants. getIdentifier returns 0 for a name the package does not define.
        int stringResourceID = paused ? r.getIdentifier("string/text_button_resume", null, packageName) :
                r.getIdentifier("string/text_button_pause", null, packageName);
        pauseButton.setText(stringResourceID);
    }

    /**
     * Updates the text only when the code differs from the last one. onDownloadStateChanged
     * compares against statusCode before calling this, because this call overwrites the field.
     */
    private void setStatusMessage(int statusCode) {
        if (this.statusCode != statusCode) {
            this.statusCode = statusCode;
            String stringDescription = DownloadUtils.getDownloaderStatusString(statusCode, this);
            statusText.setText(stringDescription);
        }
    }

    /**
     * Inflates the layout, caches the views and wires the three buttons. beginDownloadFlow calls
     * it on both the download path and the verify path, so the cached views exist before any
     * callback or verification touches them.
     */
    private void initViews() {
        Resources r = getResources();
        String packageName = getPackageName();

        // The binder must exist before beginDownloadFlow calls connect just after this method
        // returns. When the files were already valid, none is created and no service is bound.
        if (!expansionFilesValid) {
            serviceProxy = ServiceStarter.createServiceBinder(this, GDownloaderService.class);
        }
        setContentView(r.getIdentifier("layout/main", null, packageName));

        progressBar = (ProgressBar) findViewById(r.getIdentifier("id/progressBar", null, packageName));
        statusText = (TextView) findViewById(r.getIdentifier("id/statusText", null, packageName));
        progressFractionText = (TextView) findViewById(r.getIdentifier("id/progressAsFraction", null, packageName));
        progressPercentageText = (TextView) findViewById(r.getIdentifier("id/progressAsPercentage", null, packageName));
        averageSpeedText = (TextView) findViewById(r.getIdentifier("id/progressAverageSpeed", null, packageName));
        timeRemainingText = (TextView) findViewById(r.getIdentifier("id/progressTimeRemaining", null, packageName));
        dashboardView = findViewById(r.getIdentifier("id/downloaderDashboard", null, packageName));
        cellularApprovalView = findViewById(r.getIdentifier("id/approveCellular", null, packageName));

        pauseButton = (Button) findViewById(r.getIdentifier("id/pauseButton", null, packageName));
        wifiSettingsButton = (Button) findViewById(r.getIdentifier("id/wifiSettingsButton", null, packageName));

        // Does nothing until onServiceConnected has set downloaderService. When the service is
        // set, a click sends the opposite of the current state.
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (downloaderService != null) {
                    if (paused) {
                        downloaderService.requestContinueDownload();
                    } else {
                        downloaderService.requestPauseDownload();
                    }
                    // Flips the label right away, before the service answers. The next
                    // onDownloadStateChanged then resets it to whatever state the service reports.
                    updatePauseButton(!paused);
                }
            }
        });

        // Opens the system Wi-Fi settings screen so the user can join a network. The download is
        // not touched here.
        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        // Shown only in the states that need cellular permission. The click sets the flag that
        // allows downloading over mobile data, asks the service to resume and hides the approval
        // panel.
        Button resumeOnCell = (Button) findViewById(r.getIdentifier("id/resumeOverCellular", null, packageName));
        resumeOnCell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // allow the download over cellular
                downloaderService.setDownloadFlags(DownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                downloaderService.requestContinueDownload();
                cellularApprovalView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Final step of the launch chain. It reads OBB_ENABLED, the file name and the file size from
     * the build configuration. When expansion files are disabled, it starts the app at once.
     * Otherwise it checks for the file. If the file is missing and the starter reports that a
     * download is needed, it shows the progress UI, connects to the service and returns;
     * verification then waits for STATE_COMPLETED. In every other case it shows the UI and
     * verifies right away.
     */
    private void beginDownloadFlow() {

        // stop the connection monitor started by the properties check
        if (connectionMonitor != null) {
            // The monitor was started by the properties task. The network checks are over by the
            // time this runs, so it is released here.
            connectionMonitor.stop();
            connectionMonitor = null;
        }

        String isEnabledStr = AppConfig.getBuildConfigValue(this, "OBB_ENABLED");
        // A missing OBB_ENABLED value counts as false, so a build without it skips expansion
        // handling and goes straight to startApplication.
        boolean isEnabled = isEnabledStr != null ? Boolean.parseBoolean(isEnabledStr) : false;

        String filename = AppConfig.getBuildConfigValue(this, "OBB_MAIN_FILENAME");
        if (filename == null) {
            filename = "main.obb";
        }
        String filesize = AppConfig.getBuildConfigValue(this, "OBB_MAIN_FILESIZE");
        if (filesize == null) {
            // Without a configured size, the size passed to the existence check is 1 byte.
            filesize = "1";
        }

        if (!isEnabled) {
            startApplication();
        } else {
            // required files list
            expansionFiles = new ExpansionFile[1];
            // The list always holds exactly one entry, the main file. Its size in bytes comes from
            // the configured string.
            expansionFiles[0] = new ExpansionFile(true, filename, Long.parseLong(filesize));
            // Stores the result in the static flag before initViews runs, because initViews
            // decides from it whether to create a service binder.
            expansionFilesValid = expansionFilesExist();
            if (!expansionFilesValid) {
                // Removes every .obb file in the save directory before asking for a download, so a
                // partial or mismatched file does not stay next to the new one.
                deleteObbFiles();
                try {
                    Intent launchIntent = this.getIntent();
                    // Copies the action and categories of the intent that launched this activity,
                    // so a tap on the download notification reopens this activity. NEW_TASK with
                    // CLEAR_TOP brings an existing instance to the front instead of stacking
                    // another one.
                    Intent intentToLaunchThisActivityFromNotification = new Intent(this, DownloaderActivity.class);
                    intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
                    if (launchIntent.getCategories() != null) {
                        for (String category : launchIntent.getCategories()) {
                            intentToLaunchThisActivityFromNotification.addCategory(category);
                        }
                    }

                    // PendingIntent that reopens this activity
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                            intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Request to start the download
                    int startResult = ServiceStarter.startDownloadServiceIfRequired(this, pendingIntent,
                            GDownloaderService.class);

                    // nonzero result: set up the progress UI and connect to the service
                    if (startResult != ServiceStarter.NO_DOWNLOAD_REQUIRED) {
                        // Must run before connect, because the connect call uses the serviceProxy
                        // that initViews just created.
                        initViews();

                        if (serviceProxy != null) {
                            serviceProxy.connect(this);
                        }
                        // Skips the immediate verification below. onDownloadStateChanged starts
                        // verification once the service reports STATE_COMPLETED.
                        return;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package lookup fails, the download request is dropped and control
                    // falls through to show the UI and verify whatever file is present.
                    AppConfig.log.error("DownloaderActivity", "Cannot find own package! MAYDAY!");
                    e.printStackTrace();
                }
            }
            // Reached in three cases: the files already existed, the starter reported that no
            // download was needed, or the package lookup threw.
            initViews();
            // verify the expansion files
            verifyExpansionFiles();
        }
    }

    /**
     * Opens the private "aui" preference file, which holds the two server timestamps and the
     * cached upgrade entries. It has to be assigned before checkProperties, because both
     * background tasks read it.
     */
    private void loadPreferences() {
        preferences = getSharedPreferences("aui", MODE_PRIVATE);

        checkProperties();
    }

    /**
     * Builds the properties URL from the config server, package, build type, OBB mode, version
     * code and debug suffix. Example: package a.b, type google, OBB enabled, versionCode 42 and a
     * release build give <server>/DynamicProperties/a.b-google-split/42/properties.dat. The task
     * returns 1 after downloading, 0 when the file is absent or unchanged, and -1 on a timeout or
     * error. A negative result skips the upgrade check and goes straight to beginDownloadFlow.
     */
    private void checkProperties() {
        AppConfig.log.debug("DownloaderActivity", "checkProperties()");
        final String packageName = getPackageName();

        final String versionCode;
        try {
            versionCode = String.valueOf(getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (Exception e) {
            AppConfig.log.debug("DownloaderActivity", "Could not determine versions, skipping upgrade check");
            checkUpgrade();
            return;
        }

        String buildTypeString = AppConfig.getBuildConfigValue(this, "BUILD_TYPE");
        final String buildType = buildTypeString != null ? buildTypeString : "google";

        String obbTypeString = AppConfig.getBuildConfigValue(this, "OBB_ENABLED");
        // The segment is "split" only when OBB_ENABLED parses as true. A missing value or a false
        // value both give "full".
        String obbType = "full";
        if (obbTypeString != null) {
            if (Boolean.parseBoolean(obbTypeString)) {
                obbType = "split";
            }
        }

        String url = Common.or(AppConfig.getBuildConfigValue(this, "AUI_CONFIG_SERVER"), "https://config.example") + "/DynamicProperties/" + packageName + "-"
                + buildType + "-" + obbType + "/"
                + versionCode + "/properties" + (AppConfig.developmentBuild ? "-debug" : "") + ".dat";
        AppConfig.log.debug("DownloaderActivity", "Using URL: " + url);

        AsyncTask<String, Void, Integer> loadPropertiesTask = new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... args) {
                // The monitor is created and started on the task's worker thread, not the UI
                // thread. It keeps running after the task ends, until beginDownloadFlow or
                // onDestroy stops it.
                connectionMonitor = new ConnectionMonitor(DownloaderActivity.this);
                connectionMonitor.start();
                ExecutorService loadContentService = null;

                try {
                    long modifiedTime;
                    URL url = new URL(args[0]);
                    // The single-thread executor is there only to cap the HEAD request at 5
                    // seconds through Future.get. The TimeoutException is handled below, and
                    // shutdownNow in the finally block interrupts the worker if it is still
                    // blocked.
                    loadContentService = Executors.newSingleThreadExecutor();
                    modifiedTime = loadContentService.submit(createModifiedTimeCallable(url)).get(5, TimeUnit.SECONDS);

                    // HttpURLConnection.getLastModified returns 0 when the header is absent. Here
                    // that counts as "no file" with result 0, so the upgrade check still runs.
                    if (modifiedTime == 0) {
                        AppConfig.log.debug("DownloaderActivity", "File not found");
                        return 0;
                    } else {
                        AppConfig.log.debug("DownloaderActivity", "Server File: " + modifiedTime + ": "
                                + new Date(modifiedTime));
                        AppConfig.log.debug("DownloaderActivity", "Local File: "
                                + preferences.getLong("last-properties-update", -1) + ": "
                                + new Date(preferences.getLong("last-properties-update", -1)));
                        // The stored default is -1, so the first run differs from any positive
                        // server time and always downloads. After that, the file is fetched only
                        // when the server time changes.
                        if (modifiedTime != preferences.getLong("last-properties-update", -1)) {
                            AppConfig.log.debug("DownloaderActivity", "Downloading new properties file");

                            // A second, separate GET request fetches the body, with 5-second
                            // connect and read timeouts applied to this connection.
                            URLConnection urlConnection = url.openConnection();
                            urlConnection.setConnectTimeout(5000);
                            urlConnection.setReadTimeout(5000);
                            File destination = getFileStreamPath("tmp-properties.dat");

                            InputStream input = null;
                            OutputStream output = null;
                            try {
                                input = urlConnection.getInputStream();
                                output = new FileOutputStream(destination);
                                byte[] buffer = new byte[16384];
                                // InputStream.read returns -1 at the end of the stream, which ends
                                // the loop. A read of 0 bytes writes nothing and the loop
                                // continues.
                                while (true) {
                                    int count = input.read(buffer);
                                    if (count >= 0) {
                                        output.write(buffer, 0, count);
                                    } else {
                                        break;
                                    }
                                }
                            } finally {
                                if (input != null) {
                                    input.close();
                                }
                                if (output != null) {
                                    output.close();
                                }
                            }
                            // The body is written to a temporary file first. An exception during
                            // the copy jumps to the catch below before this rename, so the kept
                            // copy for this version code is replaced only by a complete download.
                            File file = getFileStreamPath("properties-" + versionCode + ".dat");
                            file.delete();
                            destination.renameTo(file);
                            // modifiedTime is nonzero here and usually positive. The check keeps a
                            // negative server value from being saved as the stored timestamp.
                            if (modifiedTime > 0) {
                                Editor preferencesEditor = preferences.edit();
                                preferencesEditor.putLong("last-properties-update", modifiedTime);
                                preferencesEditor.apply();
                            }
                            return 1;
                        } else {
                            AppConfig.log.debug("DownloaderActivity", "Timestamps match, using cached copy");
                            return 0;
                        }
                    }

                } catch (TimeoutException e) {
                    if (AppConfig.debugEnabled) {
                        AppConfig.log.warn("DownloaderActivity", "Request to load dynamic properties has timed out");
                    }
                    return -1;

                } catch (Exception e) {
                    if (AppConfig.debugEnabled) {
                        AppConfig.log.errorWithException("DownloaderActivity", "Failed to get dynamic properties", e);
                    }
                    return -1;
                } finally {
                    if (loadContentService != null) {
                        loadContentService.shutdownNow();
                    }
                }

            }

            @Override
            protected void onPostExecute(Integer result) {
                onResult(result);
            }

            // Any negative result skips checkUpgrade. Both 0 and 1 go on to the upgrade check.
            protected void onResult(Integer result) {
                if (result < 0) {
                    AppConfig.log.debug("DownloaderActivity", "Skipping checkUpgrade() because of error");
                    beginDownloadFlow();
                } else {
                    checkUpgrade();
                }
            }
        };
        loadPropertiesTask.execute(url);
    }

    /**
     * Runs in two stages. First it reads the cached upgrade entries: if this version is marked
     * obsolete with the "enforce" nag, it shows a dialog that only exits, without touching the
     * network. Otherwise it fetches the upgrade XML when its server time has changed, rewrites all
     * cached-* entries from it, and onResult decides whether to show a dialog or continue to
     * beginDownloadFlow.
     */
    private void checkUpgrade() {
        AppConfig.log.debug("DownloaderActivity", "checkUpgrade()");
        final String packageName = getPackageName();
        final Resources r = getResources();

        String versionCodeString;
        String versionNameString;
        try {
            versionCodeString = String.valueOf(getPackageManager().getPackageInfo(packageName, 0).versionCode);
            versionNameString = getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            AppConfig.log.debug("DownloaderActivity", "Could not determine versions, skipping upgrade check");
            beginDownloadFlow();
            return;
        }
        final String versionCode = versionCodeString;
        final String versionName = versionNameString;

        AppConfig.log.debug("DownloaderActivity", String.format("Current versionCode=%s, versionName=%s", versionCode, versionName));

        // Each lookup tries the key for the version name first, with the version-code key as the
        // default. Example: for name 1.2 and code 12, cached-nag-1.2 wins if it is present, else
        // cached-nag-12, else "". The same two-key fallback is used for every cached-* lookup in
        // this method.
        if (preferences.getString("cached-nag-" + versionName,
                preferences.getString("cached-nag-" + versionCode, "")).equals("enforce")
                && preferences.getBoolean("cached-ver-" + versionName,
                        preferences.getBoolean("cached-ver-" + versionCode, false))) {
            AppConfig.log.debug("DownloaderActivity", "Enforcing Obsolete");
            OnClickListener buttonClick = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // BUTTON1 opens the stored upgrade URL, or the default store URL if none is
                    // stored, and then finishes. BUTTON2 only finishes.
                    if (id == DialogInterface.BUTTON1) {
                        AppConfig.log.debug("DownloaderActivity", "Launching URL: " +
                                preferences.getString("cached-url-" + versionName,
                                        preferences.getString("cached-url-" + versionCode, "https://m.store.example")));
                        Intent webIntent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse(preferences.getString("cached-url-" + versionName,
                                        preferences.getString("cached-url-" + versionCode, "https://m.store.example"))));
                        startActivity(webIntent);
                        AppConfig.log.debug("DownloaderActivity", "Killing Game");
                        DownloaderActivity.this.finish();
                    } else if (id == DialogInterface.BUTTON2) {
                        AppConfig.log.debug("DownloaderActivity", "Killing Game");
                        DownloaderActivity.this.finish();
                    }
                }
            };

            OnCancelListener cancelClick = new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AppConfig.log.debug("DownloaderActivity", "Killing Game");
                    DownloaderActivity.this.finish();
                }
            };

            // Every button and the cancel listener finish the activity, so this dialog never leads
            // on to the download flow.
            AlertDialog enforceUpdateAlert = new AlertDialog.Builder(this).create();
            enforceUpdateAlert.setTitle(r.getString(r.getIdentifier("string/upgrade_title", null, packageName)));
            enforceUpdateAlert.setOnCancelListener(cancelClick);
            String messageText = preferences.getString("cached-msg-" + versionName,
                    preferences.getString("cached-msg-" + versionCode,
                            r.getString(r.getIdentifier("string/upgrade_force", null, packageName))));
            enforceUpdateAlert.setMessage(messageText);
            enforceUpdateAlert.setButton(DialogInterface.BUTTON1,
                    r.getString(r.getIdentifier("string/upgrade_button_upgrade", null, packageName)), buttonClick);
            enforceUpdateAlert.setButton(DialogInterface.BUTTON2, r.getString(
                    r.getIdentifier("string/upgrade_button_exit", null, packageName)), buttonClick);
            AppConfig.log.debug("DownloaderActivity", "Show Popup");
            enforceUpdateAlert.show();
            return;
        }
        String buildTypeString = AppConfig.getBuildConfigValue(this, "BUILD_TYPE");
        final String buildType = buildTypeString != null ? buildTypeString : "google";

        // The upgrade URL carries no version. One file per package and build type lists every
        // obsolete version.
        final String url = Common.or(AppConfig.getBuildConfigValue(this, "AUI_CONFIG_SERVER"), "https://config.example") + "/ForcedUpgrade/" + packageName
                + "-" + buildType + "/upgrade" + (AppConfig.developmentBuild ? "-debug" : "") + ".xml";
        AppConfig.log.debug("DownloaderActivity", "Using URL: " + url);

        AsyncTask<String, Void, Integer> loadUpgradeTask = new AsyncTask<String, Void, Integer>() {
            @Override
            protected Integer doInBackground(String... args) {
                ExecutorService loadContentService = null;
                try {
                    long modifiedTime;
                    URL url = new URL(args[0]);
                    AppConfig.log.debug("DownloaderActivity", "Checking modified time");
                    loadContentService = Executors.newSingleThreadExecutor();
                    modifiedTime = loadContentService.submit(createModifiedTimeCallable(url)).get(5, TimeUnit.SECONDS);

                    // A missing upgrade file returns -1 here, unlike the properties task, which
                    // returns 0. onResult therefore treats it like a failure and goes straight to
                    // beginDownloadFlow.
                    if (modifiedTime == 0) {
                        AppConfig.log.debug("DownloaderActivity", "File not found");
                        return -1;
                    } else {
                        AppConfig.log.debug("DownloaderActivity", "Server File: " + modifiedTime + ": "
                                + new Date(modifiedTime));

                        AppConfig.log.debug("DownloaderActivity", "Local File: "
                                + preferences.getLong("last-upgrade-server-check", -1) + ": "
                                + new Date(preferences.getLong("last-upgrade-server-check", -1)));

                        if (modifiedTime != preferences.getLong("last-upgrade-server-check", -1)) {
                            AppConfig.log.debug("DownloaderActivity", "Downloading new upgrade file");
                            // UpgradeXmlHandler collects its entries into the indexed lists read
                            // below. The stream is closed in the finally block whether parsing
                            // succeeds or throws.
                            SAXParserFactory factory = SAXParserFactory.newInstance();
                            SAXParser parser = factory.newSAXParser();
                            XMLReader reader = parser.getXMLReader();
                            // do not resolve external entities of the downloaded document
                            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            UpgradeXmlHandler handler = new UpgradeXmlHandler();
                            reader.setContentHandler(handler);
                            InputStream stream = url.openStream();
                            try {
                                reader.parse(new InputSource(stream));
                            } finally {
                                stream.close();
                            }
                            // All older cached-* entries are marked for removal, so a version that
                            // is no longer listed stops counting as obsolete.
                            // SharedPreferences.Editor applies removals before puts, so a key that
                            // is removed and then written again keeps the new value. The
                            // once-shown-* flags are not touched.
                            Editor preferencesEditor = preferences.edit();
                            if (modifiedTime > 0) {
                                preferencesEditor.putLong("last-upgrade-server-check", modifiedTime);
                            }
                            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                                AppConfig.log.debug("DownloaderActivity", entry.getKey() + "/" + entry.getValue());
                                if (entry.getKey().startsWith("cached-ver-")
                                        || entry.getKey().startsWith("cached-nag-")
                                        || entry.getKey().startsWith("cached-url-")
                                        || entry.getKey().startsWith("cached-msg-")) {
                                    preferencesEditor.remove(entry.getKey());
                                }
                            }
                            // The handler's lists are read in parallel by index. Each entry is
                            // stored under its version name and under its version code, whichever
                            // are present. Example: name 1.2, code null, nag once gives
                            // cached-ver-1.2=true and cached-nag-1.2=once, plus the url and msg
                            // keys.
                            for (int x = 0; x < handler.nagTypes.size(); x++) {
                                String versionInfo = "";
                                if (handler.versionNames.get(x) != null) {
                                    versionInfo += " VN:" + handler.versionNames.get(x);
                                }
                                if (handler.versionCodes.get(x) != null) {
                                    versionInfo += " VC:" + handler.versionCodes.get(x);
                                }
                                AppConfig.log.debug("DownloaderActivity", "Obsolete -" + versionInfo);
                                if (handler.versionNames.get(x) != null) {
                                    preferencesEditor.putBoolean("cached-ver-" + handler.versionNames.get(x), true);
                                    preferencesEditor.putString("cached-nag-" + handler.versionNames.get(x), handler.nagTypes.get(x));
                                    preferencesEditor.putString("cached-url-" + handler.versionNames.get(x), handler.urls.get(x));
                                    preferencesEditor.putString("cached-msg-" + handler.versionNames.get(x), handler.messages.get(x));
                                }
                                if (handler.versionCodes.get(x) != null) {
                                    preferencesEditor.putBoolean("cached-ver-" + handler.versionCodes.get(x), true);
                                    preferencesEditor.putString("cached-nag-" + handler.versionCodes.get(x), handler.nagTypes.get(x));
                                    preferencesEditor.putString("cached-url-" + handler.versionCodes.get(x), handler.urls.get(x));
                                    preferencesEditor.putString("cached-msg-" + handler.versionCodes.get(x), handler.messages.get(x));
                                }
                            }
                            preferencesEditor.apply();
                            return 1;
                        } else {
                            AppConfig.log.debug("DownloaderActivity", "Timestamps match, using cached copy");
                            return 0;
                        }
                    }

                } catch (TimeoutException e) {
                    if (AppConfig.debugEnabled) {
                        AppConfig.log.warn("DownloaderActivity", "Request to load upgrade file has timed out");
                    }
                    return -1;
                } catch (Exception e) {
                    if (AppConfig.debugEnabled) {
                        AppConfig.log.errorWithException("DownloaderActivity", "Failed to get upgrade file", e);
                    }
                    return -1;

                } finally {
                    if (loadContentService != null) {
                        loadContentService.shutdownNow();
                    }
                }

            }

            @Override
            protected void onPostExecute(Integer result) {
                onResult(result);
            }

            // The result is -1 on a failure or a missing file, 0 when the file is unchanged, and 1
            // after a fresh download. A version that is not marked obsolete, and any failure, both
            // go straight to beginDownloadFlow. An obsolete version shows a dialog, unless its nag
            // is "once" and it was already shown.
            protected void onResult(Integer result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DownloaderActivity.this);
                OnClickListener buttonClick;
                OnCancelListener cancelClick;
                AlertDialog upgradeAlert;

                int x = -1;
                if (result != null) {
                    x = result;
                }
                if (x != -1) {
                    if (preferences.getBoolean("cached-ver-" + versionName,
                            preferences.getBoolean("cached-ver-" + versionCode, false))) {
                        // The already-shown skip applies only when x is 0. A freshly downloaded
                        // file (x of 1) shows a "once" dialog again even if it was shown before.
                        if (x == 0
                                && preferences.getBoolean("cached-ver-" + versionName,
                                        preferences.getBoolean("cached-ver-" + versionCode, false))
                                && preferences.getString("cached-nag-" + versionName,
                                        preferences.getString("cached-nag-" + versionCode, "")).equals("once")
                                && preferences.getBoolean("once-shown-" + versionCode, false)) {
                            AppConfig.log.debug("DownloaderActivity", "Already Displayed Nag For This Version");
                            beginDownloadFlow();
                        } else {
                            AppConfig.log.debug("DownloaderActivity", "Version Is Obsolete - Display Popup");
                            boolean wifiConnected = false;
                            // For "wififorce", the Wi-Fi state decides the behaviour. On Wi-Fi it
                            // acts like "force"; off Wi-Fi it acts like "always" and lets the user
                            // launch.
                            if (preferences.getString("cached-nag-" + versionName,
                                    preferences.getString("cached-nag-" + versionCode, "")).equals("wififorce")) {
                                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                                NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                wifiConnected = wifiInfo.isConnected();
                            }
                            // The shown flag is written, under the version code only, before the
                            // dialog appears, so it counts as shown even if the user leaves
                            // without choosing.
                            if (preferences.getString("cached-nag-" + versionName,
                                    preferences.getString("cached-nag-" + versionCode, "")).equals("once")) {
                                Editor preferencesEditor = preferences.edit();
                                preferencesEditor.putBoolean("once-shown-" + versionCode, true);
                                preferencesEditor.apply();
                            }
                            final boolean finalWifiConnected = wifiConnected;
                            buttonClick = new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (id == DialogInterface.BUTTON1) {
                                        AppConfig.log.debug("DownloaderActivity", "Launching URL: " +
                                                preferences.getString("cached-url-" + versionName,
                                                        preferences.getString("cached-url-" + versionCode, "https://m.store.example")));
                                        Intent webIntent = new Intent(android.content.Intent.ACTION_VIEW,
                                                Uri.parse(preferences.getString("cached-url-" + versionName,
                                                        preferences.getString("cached-url-" + versionCode, "https://m.store.example"))));
                                        startActivity(webIntent);
                                        AppConfig.log.debug("DownloaderActivity", "Killing Game");
                                        DownloaderActivity.this.finish();
                                    } else if (id == DialogInterface.BUTTON2) {
                                        // && binds tighter than ||, so the Wi-Fi condition applies
                                        // only to "wififorce". force, enforce, and wififorce on
                                        // Wi-Fi exit; every other nag dismisses the dialog and
                                        // continues to beginDownloadFlow.
                                        if (preferences.getString("cached-nag-" + versionName,
                                                preferences.getString("cached-nag-" + versionCode, "")).equals("force")
                                                || preferences.getString("cached-nag-" + versionName,
                                                        preferences.getString("cached-nag-" + versionCode, "")).equals("enforce")
                                                || preferences.getString("cached-nag-" + versionName,
                                                        preferences.getString("cached-nag-" + versionCode, "")).equals("wififorce") && finalWifiConnected) {
                                            AppConfig.log.debug("DownloaderActivity", "Killing Game");
                                            DownloaderActivity.this.finish();
                                        } else {
                                            dialog.dismiss();
                                            AppConfig.log.debug("DownloaderActivity", "Launch Game");
                                            beginDownloadFlow();
                                        }
                                    }
                                }
                            };

                            // Backing out of the dialog follows the same rule as BUTTON2: a
                            // forcing nag finishes, any other nag continues the launch.
                            cancelClick = new OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    if (preferences.getString("cached-nag-" + versionName,
                                            preferences.getString("cached-nag-" + versionCode, "")).equals("force")
                                            || preferences.getString("cached-nag-" + versionName,
                                                    preferences.getString("cached-nag-" + versionCode, "")).equals("enforce")
                                            || preferences.getString("cached-nag-" + versionName,
                                                    preferences.getString("cached-nag-" + versionCode, "")).equals("wififorce") && finalWifiConnected) {
                                        AppConfig.log.debug("DownloaderActivity", "Killing Game");
                                        DownloaderActivity.this.finish();
                                    } else {
                                        dialog.dismiss();
                                        AppConfig.log.debug("DownloaderActivity", "Launch Game");
                                        beginDownloadFlow();
                                    }
                                }
                            };
                            upgradeAlert = builder.create();
                            upgradeAlert.setOnCancelListener(cancelClick);

                            upgradeAlert.setTitle(r.getString(r.getIdentifier("string/upgrade_title", null, packageName)));
                            // The nag picks the text and the second button. once and always, and
                            // wififorce off Wi-Fi, get upgrade and launch buttons. force, enforce,
                            // and wififorce on Wi-Fi get upgrade and exit buttons.
                            if (preferences.getString("cached-nag-" + versionName,
                                    preferences.getString("cached-nag-" + versionCode, "")).equals("once")) {
                                upgradeAlert.setMessage(r.getString(r.getIdentifier("string/upgrade_once", null, packageName)));
                                upgradeAlert.setButton(DialogInterface.BUTTON1,
                                        r.getString(r.getIdentifier("string/upgrade_button_upgrade", null, packageName)), buttonClick);
                                upgradeAlert.setButton(DialogInterface.BUTTON2,
                                        r.getString(r.getIdentifier("string/upgrade_button_launch", null, packageName)), buttonClick);
                            } else if (preferences.getString("cached-nag-" + versionName,
                                    preferences.getString("cached-nag-" + versionCode, "")).equals("always")
                                    || preferences.getString("cached-nag-" + versionName,
                                            preferences.getString("cached-nag-" + versionCode, "")).equals("wififorce") && !wifiConnected) {
                                upgradeAlert.setMessage(r.getString(r.getIdentifier("string/upgrade_always", null, packageName)));
                                upgradeAlert.setButton(DialogInterface.BUTTON1,
                                        r.getString(r.getIdentifier("string/upgrade_button_upgrade", null, packageName)), buttonClick);
                                upgradeAlert.setButton(DialogInterface.BUTTON2,
                                        r.getString(r.getIdentifier("string/upgrade_button_launch", null, packageName)), buttonClick);
                            } else if (preferences.getString("cached-nag-" + versionName,
                                    preferences.getString("cached-nag-" + versionCode, "")).equals("force")
                                    || preferences.getString("cached-nag-" + versionName,
                                            preferences.getString("cached-nag-" + versionCode, "")).equals("enforce")
                                    || preferences.getString("cached-nag-" + versionName,
                                            preferences.getString("cached-nag-" + versionCode, "")).equals("wififorce") && wifiConnected) {
                                upgradeAlert.setMessage(r.getString(r.getIdentifier("string/upgrade_force", null, packageName)));
                                upgradeAlert.setButton(DialogInterface.BUTTON1,
                                        r.getString(r.getIdentifier("string/upgrade_button_upgrade", null, packageName)), buttonClick);
                                upgradeAlert.setButton(DialogInterface.BUTTON2,
                                        r.getString(r.getIdentifier("string/upgrade_button_exit", null, packageName)), buttonClick);
                            }
                            // A non-empty message from the upgrade file replaces the resource
                            // message chosen above. The buttons stay as they were.
                            if (!preferences.getString("cached-msg-" + versionName,
                                    preferences.getString("cached-msg-" + versionCode, "")).equals("")) {
                                upgradeAlert.setMessage(preferences.getString("cached-msg-" + versionName,
                                        preferences.getString("cached-msg-" + versionCode, "")));
                            }
                            AppConfig.log.debug("DownloaderActivity", "Show Popup");
                            upgradeAlert.show();
                        }
                    } else {
                        AppConfig.log.debug("DownloaderActivity", "Check Failed or Version Is Not Obsolete");
                        beginDownloadFlow();
                    }
                } else {
                    AppConfig.log.debug("DownloaderActivity", "Check Failed or Version Is Not Obsolete");
                    beginDownloadFlow();
                }
            }
        };
        loadUpgradeTask.execute(url);
    }

    /**
     * Sends a HEAD request with 2-second connect and read timeouts and returns Last-Modified in
     * epoch milliseconds, or 0 when the header is absent. An IOException surfaces from Future.get
     * as an ExecutionException, which both callers map to -1. The connection is closed in the
     * finally block on both paths.
     */
    private Callable<Long> createModifiedTimeCallable(final URL url) {
        return new Callable<Long>() {
            public Long call() throws IOException {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                try {
                    connection.connect();
                    return connection.getLastModified();
                } finally {
                    connection.disconnect();
                }
            }
        };
    }

    /**
     * firstChange has to be computed before setStatusMessage overwrites statusCode. Each state
     * starts from showing the dashboard, paused and indeterminate, and the switch narrows that.
     * Example: STATE_DOWNLOADING gives a determinate bar and a pause label. The two cellular
     * states hide the dashboard and show the approval panel.
     */
    @Override
    public void onDownloadStateChanged(int newState) {

        boolean firstChange = (statusCode != newState);
        setStatusMessage(newState);
        // update the screens based on the download state
        boolean paused = true;
        boolean indeterminate = true;
        boolean showDashboard = true;
        boolean showCellular = false;
        switch (newState) {
            case STATE_IDLE:
                paused = false;
                break;

            case STATE_FETCHING_URL:
            case STATE_CONNECTING:
                showDashboard = true;
                paused = false;
                indeterminate = true;
                break;

            case STATE_DOWNLOADING:
                paused = false;
                showDashboard = true;
                indeterminate = false;
                break;

            case STATE_FAILED_UNLICENSED:
            case STATE_FAILED_FETCHING_URL:
            case STATE_FAILED_CANCELED:
            case STATE_FAILED:
                paused = true;
                showDashboard = false;
                indeterminate = false;
                break;

            case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                showCellular = true;
                break;

            case STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;

            case STATE_PAUSED_ROAMING:
            case STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                indeterminate = false;
                break;

            case STATE_COMPLETED:
                // Only the first COMPLETED report starts verification, so a repeated report cannot
                // start a second background check. This case returns before any view is updated.
                if (firstChange) {
                    verifyExpansionFiles();
                }
                return;
            default:
                paused = true;
                indeterminate = true;
                break;
        }
        // Visibility is changed only when it differs from the current value.
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        if (dashboardView.getVisibility() != newDashboardVisibility) {
            dashboardView.setVisibility(newDashboardVisibility);
        }
        int cellDashboardVisibility = showCellular ? View.VISIBLE : View.GONE;
        if (cellularApprovalView.getVisibility() != cellDashboardVisibility) {
            cellularApprovalView.setVisibility(cellDashboardVisibility);
        }
        progressBar.setIndeterminate(indeterminate);
        // Sets the label from the state the service reports, which overrides the optimistic flip
        // made by the pause click handler.
        updatePauseButton(paused);

    }

    /**
     * Wraps the service's messenger in a proxy for sending commands, then hands over this client's
     * messenger so the service can call back. After this point the pause and cellular buttons
     * reach the service.
     */
    @Override
    public void onServiceConnected(Messenger m) {
        downloaderService = DownloaderServiceStubs.createProxy(m);
        downloaderService.onClientUpdated(serviceProxy.getMessenger());
    }

    /**
     * Byte counts are shifted right by 8, which divides them by 256, so large totals fit the
     * ProgressBar's int range. Example: 3,221,225,472 bytes becomes 12,582,912. The percentage
     * uses integer division: 1,500 of 4,000 bytes gives 150,000 / 4,000 = 37%.
     */
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        Resources r = getResources();
        String packageName = getPackageName();
        averageSpeedText.setText(getString(r.getIdentifier("string/kilobytes_per_second", null, packageName),
                DownloadUtils.getSpeedString(progress.mCurrentSpeed)));
        timeRemainingText.setText(getString(r.getIdentifier("string/time_remaining", null, packageName),
                DownloadUtils.getTimeRemainingString(progress.mTimeRemaining)));

        progressBar.setMax((int) (progress.mOverallTotal >> 8));
        progressBar.setProgress((int) (progress.mOverallProgress >> 8));
        progressPercentageText.setText(Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
        progressFractionText.setText(DownloadUtils.getDownloadProgressString(progress.mOverallProgress,
                progress.mOverallTotal));
    }

    /**
     * Checks that every required expansion file exists.
     */
    boolean expansionFilesExist() {

        // Stops at the first missing file. An empty list counts as complete. expansionFiles must
        // already be set by beginDownloadFlow.
        boolean result = true;
        for (ExpansionFile ef : expansionFiles) {
            if (!DownloadUtils.doesFileExist(this, ef.fileName, ef.fileSize, false)) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Lists the entries in the save directory whose names end in ".obb" and deletes each one. The
     * result of each delete is not checked.
     */
    public void deleteObbFiles() {
        File f = new File(DownloadUtils.getSaveFilePath(this));

        if ((f != null) && (f.exists())) {
            final File[] files = f.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".obb");
                }
            });

            for (File curFile : files) {
                curFile.delete();
            }
        }
    }

    /**
     * Checks in the background that all expansion files exist, then starts the
     * application or shows that the validation failed.
     */
    void verifyExpansionFiles() {
        // onPreExecute runs on the UI thread and replaces the pause handler with one that sets
        // verifyCancelled. The background loop checks verifyCancelled and the file existence for
        // each file in turn, and either one can make it return false. On success the app starts.
        // On failure the button becomes cancel and finishes the activity.
        new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

            protected Boolean doInBackground(Object... params) {
                for (ExpansionFile ef : expansionFiles) {
                    if (verifyCancelled || !DownloadUtils.doesFileExist(DownloaderActivity.this, ef.fileName, ef.fileSize, false)) {
                        return false;
                    }
                }
                return true;
            }

            protected void onProgressUpdate(DownloadProgressInfo... values) {
                onDownloadProgress(values[0]);
                super.onProgressUpdate(values);
            }

            protected void onPreExecute() {
                Resources r = getResources();
                String packageName = getPackageName();
                dashboardView.setVisibility(View.VISIBLE);
                cellularApprovalView.setVisibility(View.GONE);
                statusText.setText(r.getIdentifier("string/text_verifying_download", null, packageName));
                pauseButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        verifyCancelled = true;
                    }
                });
                pauseButton.setText(r.getIdentifier("string/text_button_cancel_verify", null, packageName));
                super.onPreExecute();
            }

            protected void onPostExecute(Boolean result) {
                Resources r = getResources();
                String packageName = getPackageName();
                if (result) {
                    dashboardView.setVisibility(View.VISIBLE);
                    cellularApprovalView.setVisibility(View.GONE);
                    statusText.setText(r.getIdentifier("string/text_validation_complete", null, packageName));
                    pauseButton.setText(android.R.string.ok);
                    startApplication();
                } else {
                    dashboardView.setVisibility(View.VISIBLE);
                    cellularApprovalView.setVisibility(View.GONE);
                    statusText.setText(r.getIdentifier("string/text_validation_failed", null, packageName));
                    pauseButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            finish();
                        }

                    });
                    pauseButton.setText(android.R.string.cancel);
                }
                super.onPostExecute(result);
            }
        }.execute(new Object());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate must run before finish or any other activity call.
        super.onCreate(savedInstanceState);

        // When another activity is already below this one in the task, the launch checks are
        // skipped and this instance closes.
        if (!isTaskRoot()) {
            /*
             * Not the root of the task, i.e. started on top of the running
             * game, so this UI is not needed. Finish immediately.
             */
            AppConfig.log.debug("DownloaderActivity", "Started while in the gameplay - finishing");
            finish();
            return;
        }
        
        String isDebugStr = AppConfig.getBuildConfigValue(this, "DEVELOPMENT_BUILD");
        AppConfig.developmentBuild = isDebugStr != null ? Boolean.parseBoolean(isDebugStr) : false;

        File path = Environment.getExternalStorageDirectory();
        File properties = path == null ? null : new File(path, ".gludebug");
        // Debug output is on for development builds, or when a ".gludebug" file exists in the
        // external storage root. A null storage path leaves only the build flag.
        AppConfig.debugEnabled = (AppConfig.developmentBuild || (properties != null && properties.exists()));
        DebugSettings.setEnabled(AppConfig.debugEnabled);
        AppConfig.log.debug("DownloaderActivity", "AUnityInstaller Version: 4.6.1");

        // load the preferences, then check properties and upgrades
        loadPreferences();
    }

    /**
     * Sets verifyCancelled so a running verification returns at the next file. It also stops the
     * monitor and releases the binder, so no callbacks reach a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        this.verifyCancelled = true;
        if (connectionMonitor != null) {
            connectionMonitor.stop();
            connectionMonitor = null;
        }
        if (serviceProxy != null)
        {
            serviceProxy.disconnect(this);
            serviceProxy = null;
        }
        super.onDestroy();
    }

    /**
     * Reconnects when the activity becomes visible again. Before initViews has created a binder,
     * this does nothing.
     */
    @Override
    protected void onStart() {
        if (serviceProxy != null)
        {
            serviceProxy.connect(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (serviceProxy != null)
        {
            serviceProxy.disconnect(this);
        }
        super.onStop();
    }

    /**
     * Starts the activity named by AUI_APPLICATION_ACTIVITY, or a built-in default name when that
     * value is empty. A class that cannot be found is rethrown as a RuntimeException. finish then
     * removes this activity from the back stack.
     */
    protected void startApplication() {
        String className = AppConfig.getBuildConfigValue(this, "AUI_APPLICATION_ACTIVITY");
        if (TextUtils.isEmpty(className))
        {
            className = "com.nordanix.plugins.aunityinstaller.UnityLauncherActivity";
        }
        
        Class<?> klass;
        try {
            klass = Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        Intent intent = new Intent(getApplicationContext(), klass);
        startActivity(intent);
        AppConfig.log.debug("DownloaderActivity", "Start application");
        finish();
    }

}
