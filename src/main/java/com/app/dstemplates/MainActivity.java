/*
 * Serves as the entry screen that stores the page URL, restart options and display size in the
 * default SharedPreferences, then opens WebViewActivity. onCreate writes defaults on first launch,
 * requests permissions and system settings, and reads an optional url.txt. It also wires the
 * checkboxes and a tabbed settings dialog, all writing through one shared editor. onResume checks
 * the server for a newer version, resets shared flags in Constants, schedules delayed calls to
 * start(), and starts an inactivity timer that can open the page in screensaver mode. The static
 * isStarted flag is shared by every path that opens WebViewActivity so the others skip once one
 * has opened it, and user input restarts the inactivity countdown. Updating downloads an APK,
 * checks that its package name and signatures match the installed app, and hands it to the system
 * installer.
 */
package com.app.dstemplates;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.jakewharton.processphoenix.ProcessPhoenix;

import io.sentry.Sentry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps the preference handle and its editor as fields so every listener writes through the same
 * editor; the static flags isStarted and isTimeUpdated are shared by all instances of the activity
 * rather than held per instance.
 */
public class MainActivity extends AppCompatActivity {


    /**
     * Request code sent with the permission request in getPermissions.
     */
    private static final int STORAGE_PERMISSION_CODE = 1690;
    private static boolean isTimeUpdated = false;
    private Button goButton;
    private EditText urlText;
    private TextView restartTimeView;
    private Button updateBtn, settingButton;
    private Button updateResolutionButton;
    private RelativeLayout updateLayout;
    private ProgressDialog progressDialog;
    /**
     * Set while an update download is in progress; start() and both delayed retries in onResume
     * refuse to open the page while it is true, and the update receiver clears it again.
     */
    private boolean isUpdating = false;
    SharedPreferences preferences;
    /**
     * Static, so shared across instances: set when WebViewActivity is opened by start() or by the
     * inactivity timer, and cleared by the Go button and in onResume.
     */
    private static boolean isStarted = false;
    private Button rotateButton;
    SharedPreferences.Editor editor;


    /*START connect to the webpage if the following conditions are true:
     * storage permission is granted, URL is saved
     * webpage is not in updating state
     * webpage is not already started
     * */
    private void start() {
        // The literal string "null" is the "no URL" marker used throughout this class, so a stored
        // URL of "null" is never opened. Setting isStarted before startActivity stops the 3 s and
        // 20 s delayed retries from onResume from opening a second copy.
        Log.d("START:: ", "METHOD CALL");
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && preferences.contains("url") && !isUpdating && !isStarted) {
            String link = preferences.getString("url", "null");
            if (!link.equals("null")) {
                Log.d("START:: ", "SHOULD START");
                isStarted = true;
                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                startActivity(intent);
            }

        }
    }

    /**
     * Asks the update server for its version string with an asynchronous Retrofit call and shows
     * the update banner when it differs from the installed versionName; the result is also
     * published in Constants.AVAILABLE_VERSION.
     */
    private void checkAppVersion() {
        UpdateService updateService = RetrofitUpdate.getInstance("https://updates.player.example/.apk/webview/").create(UpdateService.class);
        Call<String> call = updateService.getVersion();

        call.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Retrofit gives a null body for a non-successful HTTP reply, so the null check
                // below also keeps error responses from showing the banner.
                String availableVersion = response.body();
                // Fallback kept only if the package lookup below fails.
                String currentVersion = "v1.9.5";
                try {
                    currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                Log.d("currentVersion:: ", currentVersion);
                Log.d("availableVersion:: ", String.valueOf(availableVersion));
                // Published for other classes even when it is null.
                Constants.AVAILABLE_VERSION = availableVersion;
                if (availableVersion != null) {
                    // The comparison ignores case and surrounding spaces, so "v1.9.5" and "
                    // V1.9.5" count as equal and hide the banner; any other difference, older or
                    // newer, shows it.
                    if (response.isSuccessful() && !currentVersion.trim().toLowerCase().equals(availableVersion.trim().toLowerCase())) {
                        // Posted to the UI thread because updateLayout is a view.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }


            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (t.getMessage() != null)
                    Log.d("VersionError:: ", t.getMessage());
            }
        });

    }

    /**
     * Downloads the APK through DownloadManager into the app's external downloads folder; a
     * receiver registered at the end waits for completion, verifies the file and starts the
     * installer. Both update flags stay set for the whole download so no page opens over the
     * progress dialog.
     */
    private void updateApp() {
        isUpdating = true;
        Constants.IS_UPDATING = true;
        Toast.makeText(this, "New update available", Toast.LENGTH_SHORT).show();
        progressDialog = new ProgressDialog(MainActivity.this);
        // Builds a path such as <external files>/Download/DSTemplates.apk; any earlier copy is
        // deleted first so the file verified later is the one just downloaded.
        String destination = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/";
        String fileName = "DSTemplates.apk";
        destination += fileName;

        final File file = new File(destination);
        if (file.exists())
            file.delete();
        // DownloadManager takes its destination as a file URI, while installs on API 24 and later
        // use the FileProvider URI built in the receiver.
        final Uri uri = Uri.parse("file://" + destination);
        String url = "https://updates.player.example/.apk/webview/DS-Templates.apk";

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription("Downloading latest version of the app");
        request.setTitle("Signage Player");
        request.setDestinationUri(uri);

        final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id is used only to look up the MIME type on platforms below API 24.
        final long downloadId = manager.enqueue(request);

        progressDialog.setTitle("Getting latest version of the app");
        progressDialog.setMessage("Downloading...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // It unregisters itself on both outcomes, so each update handles one completion broadcast.
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog.cancel();
                }
                // Installation only proceeds if the APK has this app's package name and
                // signatures; otherwise both flags are cleared so start() can open the page again,
                // and the user is told.
                if (!isSignedLikeThisApp(file)) {
                    Constants.IS_UPDATING = false;
                    isUpdating = false;
                    unregisterReceiver(this);
                    Toast.makeText(context, "Downloaded update could not be verified", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Below API 24 the file URI with its MIME type is passed directly; from API 24 a
                // content URI from FileProvider is used, whose authority here is the package name
                // and must match the provider the app declares.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    install.setDataAndType(uri, manager.getMimeTypeForDownloadedFile(downloadId));
                } else {
                    install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    Uri apkURI = FileProvider.getUriForFile(
                            context,
                            context.getPackageName(),
                            file);
                    install.setData(apkURI);
                }
                // Flags are cleared before the installer starts and this activity finishes.
                Constants.IS_UPDATING = false;
                isUpdating = false;
                startActivity(install);
                unregisterReceiver(this);
                finish();
            }
        };
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Returns true only when the archive parses, declares this app's package name, carries at
     * least one signature, and its signature array equals the installed one element by element in
     * the same order; a lookup failure for the installed package also yields false.
     */
    private boolean isSignedLikeThisApp(File apk) {
        PackageManager pm = getPackageManager();
        // getPackageArchiveInfo returns null for a missing or unparsable file, which is caught by
        // the check below.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Labels for the position spinner; the chosen index is stored as "point" and its label as
     * "position".
     */
    private static final String[] positions = {"Center", "Top Left", "Top Right"};
    private String selectedPosition;
    /**
     * Index of the last spinner choice, mirrored to the "point" preference.
     */
    private int point;
    private Button clearCacheButton;
    /**
     * Created by startTimer and replaced on every reset; onPause and onDestroy cancel it.
     */
    private Timer inactivityTimer;
    /**
     * Instance created here so its class can build idleIntent and be matched by name in
     * isMyServiceRunning.
     */
    private IdleService idleService;
    private Intent idleIntent;

    /**
     * Order matters here: preferences and editor must exist before the first-run block and
     * lockCurrentOrientation use them, and the result launcher is registered during onCreate,
     * before the activity is started, as the Activity Result API requires.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        Sentry.captureMessage("testing SDK setup");

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        idleService = new IdleService(this);
        idleIntent = new Intent(MainActivity.this, idleService.getClass());

        // Runs on first launch only, since "firsttime" defaults to true and is then stored as
        // false; width and height default to the full display size, for example 1920 and 1080.
        if (preferences.getBoolean("firsttime", true)) {
            editor.putBoolean("firsttime", false);
            editor.putBoolean("checked", true);
            editor.putString("RestartOnExit", "yes");
            editor.putString("RestartAt0", "yes");
            editor.putString("RestartTimeShow", "01:00");
            editor.putString("RestartTime", "1:0:0");
            editor.putString("position", "Center");
            editor.putString("width", String.valueOf(Resources.getSystem().getDisplayMetrics().widthPixels));
            editor.putString("height", String.valueOf(Resources.getSystem().getDisplayMetrics().heightPixels));
            editor.putBoolean("RestartPresentation", false);
            editor.putInt("RestartPresentationTime", 5);
            editor.apply();
        }

        lockCurrentOrientation();

        if (!isNetworkAvailable()) {
            Toast.makeText(this, "No network connection", Toast.LENGTH_SHORT).show();
        }

        try {

            String time = preferences.getString("RestartTime", "1:0:0");
            // Splits the "H:M:S" string, so the default "1:0:0" gives hour 1 and minute 0; a
            // malformed value throws and skips the rest of this try block, including the
            // permission and settings requests.
            Constants.RESTART_HOUR = Integer.parseInt(time.split(":")[0]);
            Constants.RESTART_MINUTE = Integer.parseInt(time.split(":")[1]);

            ActivityResultLauncher<Intent> permissionScreenLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // The result is not used; the launcher only opens the system settings
                            // screens.
                            result.getResultCode();
                        }
                    });

            checkPermissions();

            // From API 23 overlay and write-settings access are separate user grants, so their
            // settings screens are opened when missing; changeSetting runs only when write access
            // is already held, and always below API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    permissionScreenLauncher.launch(intent);
                }
                if (!Settings.System.canWrite(this)) {
                    try {
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + this.getPackageName()));
                        permissionScreenLauncher.launch(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    changeSetting();
                }
            } else {
                changeSetting();
            }

            // Runs after the settings requests and may open one more system screen.
            ignoreBatteryOptimization();

        } catch (Exception e) {
            e.printStackTrace();
        }

        rotateButton = findViewById(R.id.button_rotate);

        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleOrientation();
            }
        });

        goButton = findViewById(R.id.buttonURl);
        urlText = findViewById(R.id.edittexturl);

        /* Load the URL from the file if available,
         * otherwise, load it from the local preference, if saved already
         * */
        try {
            // A url.txt at the external storage root takes priority over the stored URL and is
            // saved into preferences; any error, such as a missing file or no permission, is
            // printed and the stored value stays.
            File sdcard = Environment.getExternalStorageDirectory();
            File file = new File(sdcard, "url.txt");

            StringBuilder text = new StringBuilder();

            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            // Lines are joined with newlines and the whole is trimmed, so a one-line file gives
            // exactly its line, while inner line breaks of a multi-line file are kept.
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
            String url = text.toString().trim();

            if (!TextUtils.isEmpty(url)) {
                urlText.setText(url);
                editor.putString("url", url);
                editor.apply();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // "null" is the missing-URL marker, so only a real stored value fills the field.
        String link = preferences.getString("url", "null");
        if (!link.equals("null")) {
            urlText.setText(link);
        }

        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed first, so input made only of spaces is refused as empty.
                String url = urlText.getText().toString().trim();
                if (url.isEmpty()) {
                    Toast.makeText(MainActivity.this, "No URl entered", Toast.LENGTH_SHORT).show();
                } else {
                    editor.putString("url", url);
                    editor.commit();
                    editor.apply();
                    // Clearing the flag lets start() open the page again even if another path had
                    // already set it.
                    if (isStarted)
                        isStarted = false;
                    start();
                }
            }
        });

        // The checkbox look is driven by swapping drawables by hand, so both the initial state and
        // each change set the background along with the preference.
        CheckBox box = findViewById(R.id.checkbox);

        if (preferences.getBoolean("checked", false)) {
            box.setChecked(true);
            box.setBackground(getResources().getDrawable(R.drawable.ic_checkbox_selected));
        } else {
            box.setChecked(false);
            box.setBackground(getResources().getDrawable(R.drawable.ic_checkbox));
        }

        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (box.isChecked()) {
                    box.setBackground(getResources().getDrawable(R.drawable.ic_checkbox_selected));
                    editor.putBoolean("checked", true);
                } else {
                    box.setBackground(getResources().getDrawable(R.drawable.ic_checkbox));
                    editor.putBoolean("checked", false);
                }

                editor.apply();
            }
        });

        CheckBox restartCheckbox = findViewById(R.id.restartcheckbox);

        // Stored as the strings "yes" and "no"; onBackPressed reads this to choose between
        // restarting the process and finishing.
        String restartValue = preferences.getString("RestartOnExit", "no");

        if (restartValue.equals("yes")) {
            restartCheckbox.setBackground(getResources().getDrawable(R.drawable.ic_checkbox_selected));
            restartCheckbox.setChecked(true);
        } else {
            restartCheckbox.setChecked(false);
            restartCheckbox.setBackground(getResources().getDrawable(R.drawable.ic_checkbox));
        }

        restartCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (restartCheckbox.isChecked()) {
                    editor.putString("RestartOnExit", "yes");
                    restartCheckbox.setBackground(getResources().getDrawable(R.drawable.ic_checkbox_selected));
                } else {
                    editor.putString("RestartOnExit", "no");
                    restartCheckbox.setBackground(getResources().getDrawable(R.drawable.ic_checkbox));
                }

                editor.apply();
            }
        });

        CheckBox restartAtZeroCheckbox = findViewById(R.id.restartcheckbox2);

        // Stored as "yes" or "no" strings, like RestartOnExit.
        String restartAtZero = preferences.getString("RestartAt0", "no");

        if (restartAtZero.equals("yes")) {
            restartAtZeroCheckbox.setBackground(getResources().getDrawable(R.drawable.ic_checkbox_selected));
            restartAtZeroCheckbox.setChecked(true);
        } else {
            restartAtZeroCheckbox.setChecked(false);
            restartAtZeroCheckbox.setBackground(getResources().getDrawable(R.drawable.ic_checkbox));
        }

        restartAtZeroCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (restartAtZeroCheckbox.isChecked()) {
                    restartAtZeroCheckbox.setBackground(getResources().getDrawable(R.drawable.ic_checkbox_selected));
                    editor.putString("RestartAt0", "yes");
                } else {
                    editor.putString("RestartAt0", "no");
                    restartAtZeroCheckbox.setBackground(getResources().getDrawable(R.drawable.ic_checkbox));
                }

                editor.apply();
            }
        });

        // Shown as saved, without zero padding; a time of 9:05 set in the settings dialog reads
        // "9:5".
        String time = preferences.getString("RestartTimeShow", "01:00");
        restartTimeView = findViewById(R.id.daily_restart_textView);
        restartTimeView.setText("Daily restart at " + time);
        updateLayout = findViewById(R.id.updateLayout);
        updateBtn = findViewById(R.id.updateButton);
        // Hides the banner and starts the download; updateApp also sets the update flags.
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateLayout.setVisibility(View.GONE);
                isUpdating = true;
                updateApp();
            }
        });

        settingButton = findViewById(R.id.button_settings);

        // Builds a new settings dialog on each click with five tabs; each tab is a text view that
        // highlights itself and shows its own layout while hiding the other four.
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(v.getContext());
                View dialogView = getLayoutInflater().inflate(R.layout.setting_dialog, null);
                dialogBuilder.setView(dialogView);

                // Touches and edits inside the dialog reset the inactivity timer, so using the
                // dialog keeps the screensaver from starting.
                dialogView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Log.d("CustomDialog", "Touch event captured");
                        resetInactivityTimer();
                        return false;
                    }
                });

                dialogBuilder.setCancelable(true);

                LinearLayout generalLayout = dialogView.findViewById(R.id.general_info_layout);
                generalLayout.setVisibility(View.VISIBLE);

                LinearLayout cacheLayout = dialogView.findViewById(R.id.cache_layout);
                cacheLayout.setVisibility(View.GONE);

                LinearLayout timerLayout = dialogView.findViewById(R.id.restart_time_layout);
                timerLayout.setVisibility(View.GONE);

                LinearLayout resolutionLayout = dialogView.findViewById(R.id.custom_resolution_layout);
                resolutionLayout.setVisibility(View.GONE);

                LinearLayout presentationLayout = dialogView.findViewById(R.id.screensaver_layout);
                presentationLayout.setVisibility(View.GONE);

                SwitchCompat switchCompat = dialogView.findViewById(R.id.switchcompat);
                // Controls whether the inactivity timer may open the page in screensaver mode;
                // startTimer reads this preference each time its task fires.
                switchCompat.setChecked(preferences.getBoolean("RestartPresentation", false));

                switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                        resetInactivityTimer();
                        editor.putBoolean("RestartPresentation", isOn);
                        editor.commit();
                        editor.apply();
                    }
                });

                ImageButton cancelButton = dialogView.findViewById(R.id.button_close);
                Button clearCacheButton = dialogView.findViewById(R.id.button_clear_cache);
                TimePicker picker = dialogView.findViewById(R.id.timePicker);
                // Follows the device's 12/24-hour setting for display; the hour read back on
                // update is the 24-hour value from the picker.
                picker.setIs24HourView(DateFormat.is24HourFormat(getApplicationContext()));

                picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        resetInactivityTimer();
                    }
                });

                Button updateButton = dialogView.findViewById(R.id.updateButton);

                TextView version = dialogView.findViewById(R.id.textview_apk_version);
                // CURRENT_VERSION comes from Constants, not from the package manager lookup used
                // in checkAppVersion.
                version.setText("APK Version: " + Constants.CURRENT_VERSION);

                TextView generalTextView = dialogView.findViewById(R.id.textview_general_info);
                TextView cacheTextView = dialogView.findViewById(R.id.textview_cache_control);
                TextView timerTextView = dialogView.findViewById(R.id.textview_change_daily_restart_time);
                TextView customResolutionTextView = dialogView.findViewById(R.id.textview_custom_resoltion);
                TextView presentationTextView = dialogView.findViewById(R.id.textview_change_screensaver);

                // Initial state: only the general tab is visible, and the other tab labels start
                // without a background in grey.
                cacheTextView.setBackgroundResource(0);
                timerTextView.setBackgroundResource(0);
                customResolutionTextView.setBackgroundResource(0);

                cacheTextView.setTextColor(getResources().getColor(android.R.color.darker_gray));
                timerTextView.setTextColor(getResources().getColor(android.R.color.darker_gray));
                customResolutionTextView.setTextColor(getResources().getColor(android.R.color.darker_gray));

                presentationTextView.setBackgroundResource(0);
                presentationTextView.setTextColor(getResources().getColor(android.R.color.darker_gray));

                EditText width = dialogView.findViewById(R.id.width_text);
                width.setText(preferences.getString("width", "1280"));
                width.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        resetInactivityTimer();
                    }

                    public void afterTextChanged(Editable s) {
                    }
                });
                EditText height = dialogView.findViewById(R.id.height_text);
                height.setText(preferences.getString("height", "720"));
                height.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        resetInactivityTimer();

                    }

                    public void afterTextChanged(Editable s) {
                    }
                });
                Spinner spinner = dialogView.findViewById(R.id.position_spinner);
                Button updateResolutionButton = dialogView.findViewById(R.id.updateResolutionButton);

                // Created before the listeners below so they can close it.
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

                ArrayAdapter<String> adapter = new ArrayAdapter<>(v.getContext(),
                        android.R.layout.simple_spinner_item, positions);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);

                // Restores the last chosen index, 0 ("Center") when none is stored.
                spinner.setSelection(preferences.getInt("point", 0));

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        resetInactivityTimer();
                        // The index is saved immediately, but the label held in selectedPosition
                        // is only written as "position" when the resolution is updated.
                        selectedPosition = parent.getItemAtPosition(position).toString();
                        point = position;
                        editor.putInt("point", point);
                        editor.apply();
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                        point = preferences.getInt("point", 0);
                        selectedPosition = parent.getItemAtPosition(point).toString();
                    }
                });

                updateResolutionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetInactivityTimer();
                        // Width is checked before height, so one click flags only the first bad
                        // field; the accepted values are saved as the trimmed text, not as
                        // numbers.
                        if (isEmptyOrZero(width.getText().toString().trim())) {
                            width.setError("Value can't be empty or 0");
                        } else if (isEmptyOrZero(height.getText().toString().trim())) {
                            height.setError("Value can't be empty or 0");
                        } else {
                            editor.putString("position", selectedPosition);
                            editor.putString("width", width.getText().toString().trim());
                            editor.putString("height", height.getText().toString().trim());
                            editor.apply();
                            Toast.makeText(v.getContext(), "Resolution updated", Toast.LENGTH_SHORT).show();
                            alertDialog.cancel();
                        }

                    }
                });

                // Each tab handler follows the same pattern: its own label gets the button
                // background and white text, the others lose their background and turn dark, and
                // only its layout stays visible.
                generalTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetInactivityTimer();
                        generalTextView.setBackgroundResource(R.drawable.button_background);
                        cacheTextView.setBackgroundResource(0);
                        cacheTextView.setTextColor(getResources().getColor(R.color.colorDark));
                        generalTextView.setTextColor(getResources().getColor(android.R.color.white));

                        timerTextView.setBackgroundResource(0);
                        timerTextView.setTextColor(getResources().getColor(R.color.colorDark));

                        customResolutionTextView.setBackgroundResource(0);
                        customResolutionTextView.setTextColor(getResources().getColor(R.color.colorDark));

                        presentationTextView.setBackgroundResource(0);
                        presentationTextView.setTextColor(getResources().getColor(R.color.colorDark));

                        generalLayout.setVisibility(View.VISIBLE);
                        cacheLayout.setVisibility(View.GONE);
                        timerLayout.setVisibility(View.GONE);
                        resolutionLayout.setVisibility(View.GONE);
                        presentationLayout.setVisibility(View.GONE);
                    }
                });
                cacheTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetInactivityTimer();
                        cacheTextView.setBackgroundResource(R.drawable.button_background);
                        cacheTextView.setTextColor(getResources().getColor(android.R.color.white));
                        generalTextView.setBackgroundResource(0);
                        generalTextView.setTextColor(getResources().getColor(R.color.colorDark));

                        timerTextView.setBackgroundResource(0);
                        timerTextView.setTextColor(getResources().getColor(R.color.colorDark));

                        customResolutionTextView.setBackgroundResource(0);
                        customResolutionTextView.setTextColor(getResources().getColor(R.color.colorDark));

                        presentationTextView.setBackgroundResource(0);
                        presentationTextView.setTextColor(getResources().getColor(R.color.colorDark));

                        cacheLayout.setVisibility(View.VISIBLE);
                        generalLayout.setVisibility(View.GONE);
                        timerLayout.setVisibility(View.GONE);
                        resolutionLayout.setVisibility(View.GONE);
                        presentationLayout.setVisibility(View.GONE);
                    }
                });

                timerTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetInactivityTimer();
                        timerTextView.setBackgroundResource(R.drawable.button_background);
                        cacheTextView.setBackgroundResource(0);
                        generalTextView.setBackgroundResource(0);
                        timerTextView.setTextColor(getResources().getColor(android.R.color.white));
                        generalTextView.setTextColor(getResources().getColor(R.color.colorDark));
                        cacheTextView.setTextColor(getResources().getColor(R.color.colorDark));

                        customResolutionTextView.setBackgroundResource(0);
                        customResolutionTextView.setTextColor(getResources().getColor(R.color.colorDark));

                        presentationTextView.setBackgroundResource(0);
                        presentationTextView.setTextColor(getResources().getColor(R.color.colorDark));

                        timerLayout.setVisibility(View.VISIBLE);
                        cacheLayout.setVisibility(View.GONE);
                        generalLayout.setVisibility(View.GONE);
                        resolutionLayout.setVisibility(View.GONE);
                        presentationLayout.setVisibility(View.GONE);

                    }
                });
                customResolutionTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetInactivityTimer();
                        customResolutionTextView.setBackgroundResource(R.drawable.button_background);
                        cacheTextView.setBackgroundResource(0);
                        generalTextView.setBackgroundResource(0);
                        customResolutionTextView.setTextColor(getResources().getColor(android.R.color.white));
                        generalTextView.setTextColor(getResources().getColor(R.color.colorDark));
                        cacheTextView.setTextColor(getResources().getColor(R.color.colorDark));

                        timerTextView.setBackgroundResource(0);
                        timerTextView.setTextColor(getResources().getColor(R.color.colorDark));

                        presentationTextView.setBackgroundResource(0);
                        presentationTextView.setTextColor(getResources().getColor(R.color.colorDark));

                        resolutionLayout.setVisibility(View.VISIBLE);
                        cacheLayout.setVisibility(View.GONE);
                        generalLayout.setVisibility(View.GONE);
                        timerLayout.setVisibility(View.GONE);
                        presentationLayout.setVisibility(View.GONE);
                    }
                });

                presentationTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetInactivityTimer();
                        presentationTextView.setBackgroundResource(R.drawable.button_background);
                        cacheTextView.setBackgroundResource(0);
                        generalTextView.setBackgroundResource(0);
                        presentationTextView.setTextColor(getResources().getColor(android.R.color.white));
                        generalTextView.setTextColor(getResources().getColor(R.color.colorDark));
                        cacheTextView.setTextColor(getResources().getColor(R.color.colorDark));

                        timerTextView.setBackgroundResource(0);
                        timerTextView.setTextColor(getResources().getColor(R.color.colorDark));

                        customResolutionTextView.setBackgroundResource(0);
                        customResolutionTextView.setTextColor(getResources().getColor(R.color.colorDark));

                        presentationLayout.setVisibility(View.VISIBLE);
                        cacheLayout.setVisibility(View.GONE);
                        generalLayout.setVisibility(View.GONE);
                        timerLayout.setVisibility(View.GONE);
                        resolutionLayout.setVisibility(View.GONE);
                    }
                });

                clearCacheButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetInactivityTimer();
                        // Clears the app's data directory, then closes the dialog.
                        clearApplicationData();
                        Toast.makeText(v.getContext(), "Cache cleared", Toast.LENGTH_SHORT).show();
                        alertDialog.cancel();
                    }
                });

                updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetInactivityTimer();
                        String finalTime;
                        String restTime;
                        int hour, min;
                        // getHour and getMinute exist from API 23; older platforms use the older
                        // getters.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            hour = picker.getHour();
                            min = picker.getMinute();
                        } else {
                            hour = picker.getCurrentHour();
                            min = picker.getCurrentMinute();
                        }
                        // Built without padding, so hour 9 and minute 5 give "9:5" and "9:5:0";
                        // the Constants fields are updated at once so the new time takes effect
                        // without re-reading preferences.
                        finalTime = hour + ":" + min;
                        restTime = hour + ":" + min + ":0";
                        editor.putString("RestartTimeShow", finalTime);
                        editor.putString("RestartTime", restTime);
                        editor.apply();
                        Constants.RESTART_HOUR = hour;
                        Constants.RESTART_MINUTE = min;
                        Toast.makeText(v.getContext(), finalTime, Toast.LENGTH_SHORT).show();
                        Log.d("TIME:: ", hour + ":" + min);
                        restartTimeView.setText("Daily restart at " + finalTime);
                        alertDialog.cancel();
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetInactivityTimer();
                        alertDialog.cancel();
                    }
                });


                alertDialog.show();

            }
        });
    }

    /**
     * Separate restart-time dialog with a 12-hour picker; it writes the same two preferences as
     * the settings tab but leaves Constants.RESTART_HOUR and RESTART_MINUTE unchanged.
     */
    public void timerDialog(Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.timer_dialog, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        ImageButton cancelButton = dialogView.findViewById(R.id.button_close);

        final TimePicker picker = dialogView.findViewById(R.id.timePicker);
        picker.setIs24HourView(false);

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        Button updateButton = dialogView.findViewById(R.id.updateButton);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String finalTime;
                String restTime;
                int hour, min;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hour = picker.getHour();
                    min = picker.getMinute();
                } else {
                    hour = picker.getCurrentHour();
                    min = picker.getCurrentMinute();
                }
                finalTime = hour + ":" + min;
                // Hour 0 is stored as 24 in RestartTime only: a pick of 0:30 shows "0:30" and
                // stores "24:30:00".
                if (hour == 0)
                    hour = 24;
                restTime = hour + ":" + min + ":00";
                editor.putString("RestartTimeShow", finalTime);
                editor.putString("RestartTime", restTime);
                editor.apply();

                Toast.makeText(context, "Restart time updated", Toast.LENGTH_SHORT).show();
                Log.d("TIME:: ", hour + ":" + min);
                restartTimeView.setText("Daily restart at " + finalTime);
                alertDialog.cancel();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

        alertDialog.show();
    }

    /**
     * Separate resolution dialog with the same checks as the settings tab but no timer resets; it
     * shares the selectedPosition and point fields with that tab.
     */
    public void updateResolution(Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        View dialogView = getLayoutInflater().inflate(R.layout.custom_resolution_dialog, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        ImageButton cancelButton = dialogView.findViewById(R.id.button_close);

        EditText width = dialogView.findViewById(R.id.width_text);
        width.setText(preferences.getString("width", "1280"));

        EditText height = dialogView.findViewById(R.id.height_text);
        height.setText(preferences.getString("height", "720"));

        Spinner spinner = dialogView.findViewById(R.id.position_spinner);

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, positions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(preferences.getInt("point", 0));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = parent.getItemAtPosition(position).toString();
                point = position;
                editor.putInt("point", point);
                editor.apply();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                point = preferences.getInt("point", 0);
                selectedPosition = parent.getItemAtPosition(point).toString();
            }
        });

        Button updateButton = dialogView.findViewById(R.id.updateButton);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEmptyOrZero(width.getText().toString().trim())) {
                    width.setError("Value can't be empty or 0");
                } else if (isEmptyOrZero(height.getText().toString().trim())) {
                    height.setError("Value can't be empty or 0");
                } else {
                    // selectedPosition holds the label last set by the spinner callbacks.
                    editor.putString("position", selectedPosition);
                    editor.putString("width", width.getText().toString().trim());
                    editor.putString("height", height.getText().toString().trim());
                    editor.apply();
                    Toast.makeText(context, "Resolution updated", Toast.LENGTH_SHORT).show();
                    alertDialog.cancel();
                }

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

        alertDialog.show();
    }


    /**
     * Deletes every entry of the app's data directory, the parent of the cache directory, except
     * "lib", so this removes more than the cache itself; each entry goes through deleteDir.
     */
    public void clearApplicationData() {
        File cache = getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib")) {
                    deleteDir(new File(appDir, s));
                    Log.i("CACHE:: ", "Deleted Cache " + s);
                }

            }
        }
    }

    /**
     * True for an empty size, for 0, and for a number too long to fit an int, so that each of them
     * gets the field error.
     */
    private static boolean isEmptyOrZero(String size) {
        try {
            return TextUtils.isEmpty(size) || Integer.parseInt(size) == 0;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Deletes depth first, children before their directory, because File.delete removes only empty
     * directories; the first child that fails stops the walk and returns false, leaving the
     * remaining entries in place.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        if (dir == null) {
            throw new AssertionError();
        } else
            return dir.delete();
    }

    /**
     * Stops the screensaver countdown while the activity is not in front and sets IDLE_RESTART,
     * which onResume clears again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        inactivityTimer.cancel();
        Constants.IDLE_RESTART = true;
    }

    /**
     * Replaces the default back action with an exit dialog; once it is shown, touches on it reset
     * the inactivity timer.
     */
    @Override
    public void onBackPressed() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.exit_dialog, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        Button noButton = dialogView.findViewById(R.id.button_no);
        Button exitButton = dialogView.findViewById(R.id.button_exit);

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With restart-on-exit set, the idle service is stopped if it is running and
                // ProcessPhoenix restarts the whole app process; otherwise the activity only
                // finishes.
                if (preferences.getString("RestartOnExit", "no").equals("yes")) {
                    if (isMyServiceRunning(MainActivity.this, idleService.getClass()))
                        stopService(idleIntent);
                    alertDialog.cancel();
                    ProcessPhoenix.triggerRebirth(getApplicationContext());
                } else {
                    alertDialog.cancel();
                    finish();
                }

            }
        });

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Added once the dialog is shown so every touch on it restarts the countdown.
                alertDialog.getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        resetInactivityTimer();
                        return false;
                    }
                });
            }
        });

        alertDialog.show();
    }


    /**
     * Runs on every return to the front: it re-checks the version, resets the shared Constants
     * flags, schedules attempts to open the page at 3 s and 20 s, and starts a new inactivity
     * countdown.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Constants.IS_SCREEN_SAVING = false;
        checkAppVersion();

        Constants.IDLE_RESTART = false;
        Constants.GET_RESPONSE = false;
        Constants.IS_PLAYING = false;
        if (isTimeUpdated) {
            isTimeUpdated = false;
            String time = preferences.getString("RestartTimeShow", "01:00 AM");
            restartTimeView.setText("Daily restart at " + time);
        }

        // isStarted is read here before it is cleared below, so the 3 s attempt is only scheduled
        // when the page was not marked open; the attempt checks the flag again when it runs.
        if (!isStarted) {
            Log.d("OnResume:: ", "CALLED");
            long delay = 3000L;
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (preferences.contains("url") && !isUpdating && !isStarted) {
                        start();
                    }
                }
            }, delay);
        }
        // Cleared so that coming back from WebViewActivity, which had set it, lets the retries and
        // the timer open the page again.
        isStarted = false;
        startWebView();

        // Starts a new countdown; onPause cancelled the previous one.
        startTimer();

    }

    /**
     * Second attempt to open the page 20 000 ms after onResume, covering cases where the 3 s
     * attempt was skipped, for example while an update was still running.
     */
    private void startWebView() {
        Log.d("StartWebView:: ", "CALLED");
        long delay = 20000L;
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (preferences.contains("url") && !isUpdating && !isStarted) {
                    start();
                }
            }
        }, delay);
    }

    /**
     * Reads the screensaver flag from the launching intent; an intent without the extra sets it to
     * false.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        if (intent != null) {
            Constants.IS_SCREEN_SAVING = intent.getBooleanExtra("IS_SCREEN_SAVING", false);
            Log.d("SCREEN_SAVING_INTENT:: ", String.valueOf(Constants.IS_SCREEN_SAVING));
        }
    }

    /**
     * Schedules a single task after RestartPresentationTime seconds, 5 by default giving 5000 ms;
     * the task runs on the Timer's own thread and opens the page in screensaver mode only if the
     * switch is on, a URL is stored and nothing has opened it yet.
     */
    private void startTimer() {
        Log.d("METHOD_CALL:: ", "startTimer");
        inactivityTimer = new Timer();
        inactivityTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The empty-string default means a missing "url" key also blocks the launch here,
                // while start() tests for the "null" marker instead.
                if (!isStarted && preferences.getBoolean("RestartPresentation", false) && !TextUtils.isEmpty(preferences.getString("url", ""))) {
                    Constants.IS_SCREEN_SAVING = true;
                    isStarted = true;
                    Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                    startActivity(intent);
                }
            }
        }, (preferences.getInt("RestartPresentationTime", 5) * 1000));
    }

    /**
     * A cancelled Timer cannot be scheduled again, so a new one is made each time; this relies on
     * startTimer having run already, as it does in onResume.
     */
    private void resetInactivityTimer() {
        inactivityTimer.cancel();
        startTimer();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches on the activity restart the countdown before normal handling.
        resetInactivityTimer();
        return super.onTouchEvent(event);
    }

    @Override
    public void onUserInteraction() {
        // Called by the framework for key, touch and trackball input on this activity, so any such
        // input restarts the countdown.
        resetInactivityTimer();
        super.onUserInteraction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        inactivityTimer.cancel();
    }

    /**
     * From API 23, asks the user to exempt the app from battery optimisation when it is not
     * already exempt; below that nothing is requested.
     */
    private void ignoreBatteryOptimization() {
        String packageName = getPackageName();
        PowerManager pm = (PowerManager)
                getSystemService(POWER_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        }
    }

    /**
     * Locks to whichever orientation the device is in at launch, allowing either sensor direction
     * within it, and records it under "orientation".
     */
    private void lockCurrentOrientation() {
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            editor.putString("orientation", "portrait");
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            editor.putString("orientation", "landscape");
        }
        editor.apply();
    }

    /**
     * Switches to the opposite of the current configuration's orientation and saves the new value
     * under "orientation".
     */
    private void toggleOrientation() {
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            editor.putString("orientation", "landscape");
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            editor.putString("orientation", "portrait");
        }
        editor.apply();
    }

    //Check if internet is available
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when there is an active network that reports itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    //-------------------------------------
    //------------For Permissions----------
    //--------------------------------------
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getPermissions();
        }
    }

    /**
     * Requests audio, storage and camera in one prompt; start() checks only the storage grant.
     */
    private void getPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                },
                STORAGE_PERMISSION_CODE);
    }

    /**
     * Saves the current screen-off timeout into Constants.TIMEOUT and then sets it to
     * Integer.MAX_VALUE milliseconds so the screen stays on; it needs write-settings access, which
     * onCreate checks before calling on API 23 and later.
     */
    private void changeSetting() {
        try {
            Constants.TIMEOUT = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        Settings.System.putInt(
                getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT,
                Integer.MAX_VALUE
        );
    }

    /**
     * Scans the running services for one whose class name equals serviceClass's name; used on exit
     * before stopping the idle service.
     */
    public boolean isMyServiceRunning(Activity activity, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
