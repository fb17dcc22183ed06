/*
 * Runs the home screen. MainApplication draws the app list into a list of bitmaps, and this
 * activity shows them as a vertical stack of ImageViews inside a ScrollView, then maps touches on
 * those views back to canvas coordinates. A mode field switches touch handling between opening
 * apps and driving the colour or text-size pickers that are drawn onto the same bitmaps. Most
 * changes go through refreshAll, which reapplies rules and then recomputes weights, sizes,
 * positions and colours, redraws, and rebuilds the image views in that order. onCreate reads the
 * feature flags, migrates older preference keys into the rules, builds the layout and registers
 * the package receivers; onResume and onPause handle the system bars and the notification
 * receiver.
 */
package com.selvidex.ap15;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.selvidex.ap15.utils.App;
import com.selvidex.ap15.utils.InteractionMode;
import com.selvidex.ap15.utils.LocalizedStringComparator;
import com.selvidex.ap15.utils.MediaMountedReceiver;
import com.selvidex.ap15.utils.Modifier;
import com.selvidex.ap15.utils.NotificationUpdateReceiver;
import com.selvidex.ap15.utils.OnTextSizePickerChange;
import com.selvidex.ap15.utils.PickerColor;
import com.selvidex.ap15.utils.PreferencesUtils;
import com.selvidex.ap15.utils.Rules;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends Activity implements PurchasesUpdatedListener {
    /**
     * Request codes shared by permission requests and activity results; the two result callbacks
     * route on these values.
     */
    public static final int READ_PERMISSION_REQUEST_CODE = 1;
    public static final int WRITE_PERMISSION_REQUEST_CODE = 2;
    public static final int OPEN_FONTS_FOLDER_REQUEST_CODE = 3;

    /**
     * Created in onCreate when still null; otherwise onCreate restarts it instead. onStop ends its
     * billing connection.
     */
    public InAppBilling inAppBilling;

    /**
     * Chooses how the shared touch listener treats events. It is set by drawColorPicker and
     * drawTextSizePicker and reset to NORMAL by the two close methods.
     */
    private InteractionMode mode = InteractionMode.NORMAL;
    public MainApplication main;
    public Rules rules;
    public Dialogs dialogs;
    private Menu menu;

    private BroadcastReceiver broadcastReceiver;
    public MediaMountedReceiver mediaMountedReceiver;

    private Handler handler;
    private Runnable runnable;
    private View.OnTouchListener onTouchListener;
    /**
     * One view per bitmap from main.getBitmaps(), in the same order. Each view's id equals its
     * index, which the touch listener uses to rebuild the vertical offset.
     */
    private ArrayList<ImageView> imageViews;
    private LinearLayout linearLayout;
    public ScrollView scrollView;
    public RelativeLayout relativeLayout;
    private View statusBarView;
    private View navigationBarView;

    /**
     * Set when the context menu opens, so the menu acts on the app found under the long-pressed
     * point.
     */
    public App appLongClicked;
    /**
     * Touch-down point in canvas coordinates. The context menu sets both values to -1 to mark the
     * press as used, and checkIfIsGesture skips its threshold tests while Y is -1.
     */
    private float touchDownX = 0;
    private float touchDownY = 0;

    /**
     * The colour being edited while mode is COLOR_PICKER; null otherwise. closeColorPicker reads
     * its opacity before clearing it.
     */
    private PickerColor currentPickerColorBeingConfigured;
    /**
     * Time of the last empty-area tap in milliseconds, used to detect a double tap that locks the
     * screen.
     */
    private long lastClick = 0;

    /**
     * These four flags are copied from drawColorPicker's arguments and passed back to the colour
     * picker on every redraw and touch, so they must stay unchanged while one picker session is
     * open.
     */
    private boolean configuringWallpaper = false;
    private boolean configuringNotification = false;
    private boolean configuringStatusbar = false;
    private boolean configuringMainColor = false;
    /**
     * Tracks whether the system bars are currently shown, so an empty-area tap can toggle them and
     * the status bar overlay knows whether to appear.
     */
    private boolean barsVisible = true;
    private boolean searchOpen = false;
    /**
     * Filter text for refreshAll while search is open. It is empty right after openSearch and null
     * after closeSearch.
     */
    private String currentSearchText;

    /**
     * The "ap15" preferences file opened in onCreate. The feature flags below are read from it
     * once there.
     */
    public SharedPreferences preferences;
    /**
     * Registered in onResume and unregistered in onPause and hideNotifications; both unregister
     * calls ignore the error thrown when it was not registered.
     */
    public NotificationUpdateReceiver notificationUpdateReceiver = new NotificationUpdateReceiver();

    /**
     * Feature switches loaded from preferences in onCreate. Each gesture takes effect only when
     * its base feature is also on (search gesture needs enableSearch, lock gesture needs
     * enableLockScreen).
     */
    public boolean shouldHideBars = false;
    public boolean enableSearch = false;
    public boolean enableSearchGesture = false;
    public boolean enableLockScreen = false;
    public boolean enableLockScreenGesture = false;
    public boolean enableNotificationBarGesture = false;
    public boolean showNotifications = false;
    public boolean enableStatusbarColor = false;

    public LocalizedStringComparator localizedStringComparator;

    private EditText searchEditText;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    /**
     * Created lazily by analyticsHttpPost and stopped and cleared in onStop, so a request sent
     * after a restart builds a new queue.
     */
    private RequestQueue requestQueue;

    /**
     * Posts one event to the analytics collection endpoint. When isEvent is false the event is
     * named "init" and has no details; otherwise the category becomes the event name and details
     * go into its params.
     */
    private void analyticsHttpPost(boolean isEvent, String category, String details) {
        try {
            // Recreated here after onStop has nulled it.
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
            String url = "https://www.google-analytics.com/mp/collect?measurement_id=MEASUREMENT_ID_PLACEHOLDER&api_secret=API_SECRET_PLACEHOLDER";

            // The settings ANDROID_ID value is used as the client id, so events from one device
            // and signing key share an id.
            String uniqueDeviceCode = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            // Records which installer delivered the app; the key is added only when the package
            // manager returns a non-null name.
            String from = main.packageManager.getInstallerPackageName("com.selvidex.ap15");

            JSONObject headers = new JSONObject();
            headers.put("version", "2.27.1");
            if (from != null) headers.put("from", from);
            if (isEvent) headers.put("details", details);

            JSONObject event = new JSONObject();
            // Example: sendEvent("rule", "x") sends name "rule" with params {version, from?,
            // details: "x"}; onResume sends name "init" with no details.
            event.put("name", isEvent ? category : "init");
            event.put("params", headers);

            JSONArray events = new JSONArray();
            events.put(event);

            JSONObject payload = new JSONObject();
            payload.put("client_id", uniqueDeviceCode);
            payload.put("events", events);

            // The response listener does nothing and the error listener is null, so the result of
            // the post is never acted on.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, payload, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                }
            }, null);

            // Only out-of-memory and JSON building errors are caught below; a failed network
            // request is left to Volley.
            requestQueue.add(request);
        } catch (OutOfMemoryError | JSONException ignored) {
        }
    }

    /**
     * Decides whether a finished touch was a vertical swipe and performs it: down at the top of
     * the list opens the notification shade, up at the bottom opens search. Returns true when one
     * of them ran.
     */
    private boolean checkIfIsGesture(MotionEvent event, float yDowned) {
        // With batched history the direction comes from the first and last historical Y in this
        // event. Without history it compares yDowned to the stored touch-down Y with a 25 pixel
        // margin.
        if (event.getHistorySize() > 0) {
            // Example: historical Y values 100 then 180 with the list scrolled to the top means a
            // downward swipe, so the shade opens.
            if (enableNotificationBarGesture && !scrollView.canScrollVertically(-1) && event.getHistoricalY(event.getHistorySize() - 1) > event.getHistoricalY(0)) {
                openNotificationsBar();
                return true;
            } else if (enableSearchGesture && enableSearch && !searchOpen && !scrollView.canScrollVertically(1) && event.getHistoricalY(event.getHistorySize() - 1) < event.getHistoricalY(0)) {
                openSearch();
                return true;
            }
        } else if (enableNotificationBarGesture && !scrollView.canScrollVertically(-1) && this.touchDownY != -1 && yDowned > this.touchDownY + 25) {
            openNotificationsBar();
            return true;
        } else if (enableSearchGesture && enableSearch && !searchOpen && !scrollView.canScrollVertically(1) && this.touchDownY != -1 && yDowned < this.touchDownY - 25) {
            openSearch();
            return true;
        }
        return false;
    }

    /**
     * Leaves colour picker mode. It redraws the apps without the picker, rebuilds the image views,
     * saves the rules and then reopens whichever rules dialog launched the picker.
     */
    private void closeColorPicker() {
        mode = InteractionMode.NORMAL;
        // Computed before the picker colour is cleared below; it is true only when the main colour
        // was being edited and was left at zero opacity.
        boolean hardcoreActivated = configuringMainColor && currentPickerColorBeingConfigured != null && currentPickerColorBeingConfigured.colorOpacity == 0;
        currentPickerColorBeingConfigured = null;
        // Passing null draws with no app highlighted.
        main.drawApps(null);
        createImageViews();
        scrollView.invalidate();
        rules.saveRules();
        // Only one follow-up runs: an open advanced rules dialog takes precedence over the
        // background pattern dialog, and the toast shows only when neither is open.
        if (dialogs.advancedRulesView != null) {
            dialogs.showAdvancedRulesDialog();
        } else if (dialogs.backgroundPatternView != null) {
            dialogs.showBackgroundPatternDialog();
        } else if (hardcoreActivated) {
            Toast.makeText(this, "Hardcore mode activated", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Undoes openSearch. The listener is removed before the height is restored; otherwise the
     * restored layout would be resized again to the visible frame.
     */
    private void closeSearch() {
        // Stop resizing the layout to the visible frame
        getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
        globalLayoutListener = null;

        // Make layout full screen
        relativeLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Returns the drawing height to the full-screen value after the keyboard-sized height set
        // during search.
        main.setHeight(main.calculateHeight());

        // Change state
        searchOpen = false;
        // Clearing this matters because refreshAll filters by it only while searchOpen is true.
        currentSearchText = null;

        // Remove edit text view
        relativeLayout.removeView(searchEditText);
        searchEditText = null;

        // Filter apps
        main.sortedApps = main.appManager.appsWithoutHidden(main.apps);

        // Refresh app positions
        refreshAll();
    }

    /**
     * Leaves size picker mode in the same way closeColorPicker does, with the same dialog reopen
     * order, but without the opacity toast.
     */
    private void closeTextSizePicker() {
        mode = InteractionMode.NORMAL;
        main.drawApps(null);
        createImageViews();
        scrollView.invalidate();
        rules.saveRules();
        if (dialogs.advancedRulesView != null) dialogs.showAdvancedRulesDialog();
        else if (dialogs.backgroundPatternView != null) dialogs.showBackgroundPatternDialog();
    }

    /**
     * Rebuilds each app's notification intent from the listener's current list. Every app is
     * cleared first, so apps whose notifications went away lose their badge.
     */
    private void getNotifications() {
        App[] apps = main.apps;
        for (int i = 0; i < apps.length; i++) {
            apps[i].notificationIntent = null;
        }
        // When the listener has no list (for example it is not connected), every app stays
        // cleared.
        if (MainNotificationListener.getNotifications() != null) {
            StatusBarNotification[] notifications = MainNotificationListener.getNotifications();
            for (int a = 0; a < notifications.length; a++) {
                // Minimum-priority and ongoing (non-clearable) notifications are skipped.
                if (notifications[a].getNotification().priority > Notification.PRIORITY_MIN && notifications[a].isClearable()) {
                    String notificationPackage = notifications[a].getPackageName();
                    // Every app with the matching package name gets the intent. When one package
                    // has several notifications, the last one in the array is kept.
                    for (int b = 0; b < apps.length; b++) {
                        if (apps[b].packageName.equals(notificationPackage)) {
                            apps[b].notificationIntent = notifications[a].getNotification().contentIntent;
                        }
                    }
                }
            }
        }
    }

    /**
     * Expands the notification shade through reflection on the platform's StatusBarManager,
     * reached with the "statusbar" service name. Any reflection failure is only printed, so the
     * swipe then does nothing.
     */
    @SuppressLint("WrongConstant")
    private void openNotificationsBar() {
        try {
            Object statusBarService = getSystemService("statusbar");
            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
            Method expand = statusBarManager.getMethod("expandNotificationsPanel");
            expand.invoke(statusBarService);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Syncs imageViews with the current bitmap list: it trims extra views, swaps changed bitmaps,
     * appends missing views, and then sizes every view so the stack is as tall as the content.
     */
    public void createImageViews() {
        // Call after main.drawApps so the bitmaps reflect the latest drawing.
        ArrayList<Bitmap> bitmaps = main.getBitmaps();

        // Remove old views
        for (int a = imageViews.size() - 1; a >= bitmaps.size(); a--) {
            // Removes from the end so indices and ids of the remaining views keep matching their
            // bitmap positions.
            ImageView toDelete = imageViews.remove(a);
            linearLayout.removeView(toDelete);
        }

        // Update views
        for (int i = 0; i < imageViews.size(); i++) {
            // Compares by reference, so a view is updated only when main returns a different
            // Bitmap object at that index.
            if (((BitmapDrawable) imageViews.get(i).getDrawable()).getBitmap() != bitmaps.get(i)) {
                imageViews.get(i).setImageBitmap(bitmaps.get(i));
            }
        }

        // Add new views
        for (int i = imageViews.size(); i < bitmaps.size(); i++) {
            // New views use the shared onTouchListener, which therefore has to exist before the
            // first call.
            ImageView imageView = new ImageView(this);
            imageView.setImageBitmap(bitmaps.get(i));
            // The id is the bitmap index; the touch listener multiplies it by the page height to
            // get canvas Y.
            imageView.setId(i);
            imageView.setOnTouchListener(onTouchListener);
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            // A bitmap narrower than the screen is shown at twice its size through the image
            // matrix.
            if (bitmaps.get(i).getWidth() < main.getWidth()) {
                Matrix matrix = imageView.getImageMatrix();
                matrix.setScale(2, 2);
                imageView.setImageMatrix(matrix);
            }
            // Registering for a context menu makes a long press call onCreateContextMenu.
            registerForContextMenu(imageView);
            linearLayout.addView(imageView);
            imageViews.add(imageView);
        }

        // Set correct layout params for new and updated views
        double totalImages = Math.ceil(main.getMaxY() / main.getHeight());
        // getMaxY and getHeight are int values, so the division is integer. Example: maxY 2500 and
        // height 1000 give 2, so views 0 and 1 are 1000 tall, view 2 gets 2500 % 1000 = 500, and
        // any later view gets 0.
        for (int i = 0; i < imageViews.size(); i++) {
            // View 0 always gets a full page, even when the content is shorter than one page.
            if (i < totalImages || i == 0) {
                imageViews.get(i).setLayoutParams(new LinearLayout.LayoutParams(main.getWidth(), main.getHeight()));
            } else if (i == totalImages) {
                int lastHeight = main.getMaxY() % main.getHeight();
                imageViews.get(i).setLayoutParams(new LinearLayout.LayoutParams(main.getWidth(), lastHeight));
            } else {
                imageViews.get(i).setLayoutParams(new LinearLayout.LayoutParams(main.getWidth(), 0));
            }
        }
    }

    /**
     * Enters colour picker mode and draws the picker at the current scroll position, so it appears
     * where the user is looking. Touches then go to the picker until it reports it is done.
     */
    public void drawColorPicker(boolean configuringWallpaper, boolean configuringNotification, boolean configuringStatusbar, boolean configuringMainColor, PickerColor colorToConfigure) {
        mode = InteractionMode.COLOR_PICKER;
        currentPickerColorBeingConfigured = colorToConfigure;
        this.configuringWallpaper = configuringWallpaper;
        this.configuringNotification = configuringNotification;
        this.configuringStatusbar = configuringStatusbar;
        this.configuringMainColor = configuringMainColor;
        main.textColorPicker.drawColorPicker(scrollView.getScrollY(), currentPickerColorBeingConfigured, this.configuringWallpaper, this.configuringNotification, this.configuringStatusbar);
        scrollView.invalidate();
    }

    /**
     * Enters size picker mode with parallel label and size arrays and a change callback, then
     * draws the picker at the current scroll offset.
     */
    public void drawTextSizePicker(String[] label, int[] sizeChosen, OnTextSizePickerChange onTextSizePickerChange) {
        mode = InteractionMode.SIZE_CHOOSER;
        main.textSizePicker.setProperties(label, sizeChosen, onTextSizePickerChange);
        main.textSizePicker.drawTextSizePicker(scrollView.getScrollY());
        scrollView.invalidate();
    }

    /**
     * True while the accessibility service has published its instance, which is used here as the
     * sign that permission is granted.
     */
    public boolean hasAccessibilityPermissions() {
        return MainAccessibilityService.instance != null;
    }

    /**
     * Stops listening for notification changes and clears every app's notification intent so
     * badges disappear on the next draw.
     */
    public void hideNotifications() {
        try {
            unregisterReceiver(notificationUpdateReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        App[] apps = main.apps;
        for (int i = 0; i < apps.length; i++) {
            apps[i].notificationIntent = null;
        }
    }

    /**
     * Hides both system bars in sticky immersive mode and lays content out under them. On the
     * newest API level the status bar overlay is refreshed because it depends on barsVisible.
     */
    public void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        barsVisible = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && enableStatusbarColor) setStatusbarColor();
    }

    /**
     * Locks the device through the accessibility global action, which exists from Android P. Below
     * P this does nothing; without the service it opens the permission dialog instead.
     */
    public void lockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (!hasAccessibilityPermissions()) {
                dialogs.openAccessibilityPermissionsDialog();
            } else {
                MainAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
            }
        }
    }

    /**
     * Checks whether this package has a listener in the system's colon-separated list of enabled
     * notification listener component names.
     */
    public boolean notificationsAreEnabled() {
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(this.getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            // Example: "a/.X:b/.Y" splits into two flattened names, and each is unflattened to
            // compare only its package part.
            final String[] names = flat.split(":");
            for (String name : names) {
                final ComponentName cn = ComponentName.unflattenFromString(name);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Handles the background read permission result and the folder picked for custom fonts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // The background flag is saved whatever result code came back.
        if (requestCode == READ_PERMISSION_REQUEST_CODE) {
            PreferencesUtils.saveBoolean(this, "background-changed", true);
        } else if (requestCode == OPEN_FONTS_FOLDER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Uri folderUri = resultData.getData();
                if (folderUri != null) {
                    // Keeps only the read grant from the returned flags, so the folder stays
                    // readable across restarts and the font chooser can list it.
                    int perm = resultData.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    getContentResolver().takePersistableUriPermission(folderUri, perm);
                    dialogs.openMemoryFontsChooserDialog(dialogs.fontModifierPendingPermission, folderUri);
                }
            }
        }
    }

    /**
     * The construction order below matters: flags first, then the app model, rules, migrations and
     * the full draw pipeline, then the touch listener before any image views, and finally the
     * layout and receivers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("ap15", Context.MODE_PRIVATE);

        localizedStringComparator = new LocalizedStringComparator();

        // Each flag defaults to false when its key is missing.
        shouldHideBars = preferences.getBoolean("hide-system-ui", false);
        enableSearch = preferences.getBoolean("enable-search", false);
        enableSearchGesture = preferences.getBoolean("enable-search-gesture", false);
        enableLockScreen = preferences.getBoolean("enable-lock-screen", false);
        enableLockScreenGesture = preferences.getBoolean("enable-lock-screen-gesture", false);
        enableNotificationBarGesture = preferences.getBoolean("enable-notification-bar-gesture", false);
        showNotifications = preferences.getBoolean("show-notifications", false);
        enableStatusbarColor = preferences.getBoolean("enable-statusbar-color", false);

        // Save shortcut if user has created one
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getIntent().getAction() != null && getIntent().getAction().equals(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT)) {
            // Reached when another app asks to pin a shortcut. Accepting it and saving its fields
            // adds it to the shortcut set kept in preferences.
            LauncherApps launcherApps = getSystemService(LauncherApps.class);
            if (launcherApps != null) {
                LauncherApps.PinItemRequest request = launcherApps.getPinItemRequest(getIntent());
                if (request != null && request.isValid()) {
                    request.accept();
                    ShortcutInfo shortcut = request.getShortcutInfo();
                    if (shortcut != null && shortcut.getActivity() != null) {
                        // The set returned by getStringSet is added to directly and then saved
                        // through PreferencesUtils.
                        HashSet<String> shortcuts = (HashSet<String>) preferences.getStringSet("shortcuts", new HashSet<>());
                        // Stored as package, activity class, shortcut id and short label joined by
                        // a fixed separator; whatever reads the set must split on the same
                        // separator.
                        shortcuts.add(
                                shortcut.getPackage() +
                                        "AP15_SEPARATOR" +
                                        shortcut.getActivity().getClassName() +
                                        "AP15_SEPARATOR" +
                                        shortcut.getId() +
                                        "AP15_SEPARATOR" +
                                        shortcut.getShortLabel()
                        );
                        PreferencesUtils.saveStringSet(this, "shortcuts", shortcuts);
                    }
                }
            }
        }

        // Get screen size
        Display display = getWindowManager().getDefaultDisplay();

        // Apps
        main = new MainApplication(this, display);
        
        // Default background color
        if (!preferences.getBoolean("background-changed", false)) {
            // Gives new installs a near-black wallpaper once, then marks the background as changed
            // so it is not reset later.
            main.textColorPicker.setWallpaperColor(0x101010);
            PreferencesUtils.saveBoolean(this, "background-changed", true);
        }

        // Rules are built before fetchApps and before the migrations below, which write into the
        // default rules.
        rules = new Rules(this);

        main.fetchApps();

        // Migrate old text color configuration to rules system
        if (preferences.contains("text-color-base")) {
            // The migrations address modifiers by fixed position in the default rules: rule 0
            // holds size at 1, color at 2 and font at 3, and rule 1 holds the most-used size at 0.
            // The old keys are removed afterwards, so each migration runs once.
            Modifier colorModifier = rules.rules.get(0).modifiers.get(2);
            // Each older colour key is copied only when present, and updateColor then recomputes
            // the resulting colour from the parts.
            colorModifier.color1.colorBase = preferences.getInt("text-color-base", -1);
            if (preferences.contains("text-color-base-pos"))
                colorModifier.color1.colorBasePos = preferences.getFloat("text-color-base-pos", -1);
            if (preferences.contains("text-color-luminosity"))
                colorModifier.color1.colorLuminosity = preferences.getInt("text-color-luminosity", -1);
            if (preferences.contains("text-color-luminosity-pos"))
                colorModifier.color1.colorLuminosityPos = preferences.getFloat("text-color-luminosity-pos", -1);
            if (preferences.contains("text-color-opacity"))
                colorModifier.color1.colorOpacity = preferences.getFloat("text-color-opacity", -1);
            colorModifier.color1.updateColor();
            main.context.rules.saveRules();
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("text-color-base");
            editor.remove("text-color-base-pos");
            editor.remove("text-color-luminosity");
            editor.remove("text-color-luminosity-pos");
            editor.remove("text-color-opacity");

            PreferencesUtils.saveEditor(editor);
        }
        // Migrate old text size configuration to rules system
        if (preferences.getInt("text-size-max", -1) != -1) {
            // The guard reads "text-size-max" with a -1 default, so this block runs only after a
            // real maximum was stored.
            Modifier sizeModifier = rules.rules.get(0).modifiers.get(1);
            Modifier mostUsedSizeModifier = rules.rules.get(1).modifiers.get(0);
            int sizeMax = preferences.getInt("text-size-max", -1);
            // Example: old max 40 and min 12 give the most-used size modifier the range 12 to 40,
            // while the base size modifier becomes fixed at 12.
            if (sizeMax != -1) mostUsedSizeModifier.max = sizeMax;
            int sizeMin = preferences.getInt("text-size-min", -1);
            if (sizeMin != -1) {
                // The old minimum size becomes both bounds of the size modifier, giving a fixed
                // size, while the old maximum only feeds the most-used size modifier.
                sizeModifier.min = sizeModifier.max = sizeMin;
                mostUsedSizeModifier.min = sizeMin;
            }
            // Spacing values are copied to both size modifiers so all apps keep the old gaps.
            int spacingHorizontal = preferences.getInt("text-spacing-horizontal", -1);
            if (spacingHorizontal != -1) {
                sizeModifier.horizontal = spacingHorizontal;
                mostUsedSizeModifier.horizontal = spacingHorizontal;
            }
            int spacingVertical = preferences.getInt("text-spacing-vertical", -1);
            if (spacingVertical != -1) {
                sizeModifier.vertical = spacingVertical;
                mostUsedSizeModifier.vertical = spacingVertical;
            }
            main.context.rules.saveRules();
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("text-size-max");
            editor.remove("text-size-min");
            editor.remove("text-spacing-vertical");
            editor.remove("text-spacing-horizontal");

            PreferencesUtils.saveEditor(editor);
        }
        // Migrate old text font configuration to rules system
        if (preferences.getString("text-font", null) != null) {
            // An old custom font name moves into the font modifier of the first rule.
            Modifier fontModifier = rules.rules.get(0).modifiers.get(3);
            String font = preferences.getString("text-font", null);
            if (font != null) fontModifier.font = font;
            main.context.rules.saveRules();
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("text-font");

            PreferencesUtils.saveEditor(editor);
        }
        // Drawing pipeline in dependency order: fonts, weights, sizes from weights, positions from
        // sizes, colours, and then drawing into the bitmaps.
        main.loadFonts(true);
        main.setAppsWeights();
        main.setAppsDimensions();
        main.positionApps();
        main.setAppsColors();
        main.drawApps(null);
        // Dialogs
        dialogs = new Dialogs(this);
        // Holds the long-press menu that onCreateContextMenu opens.
        menu = new Menu(this);
        // handler
        handler = new Handler();
        // event listener
        onTouchListener = new View.OnTouchListener() {
            // One listener serves every image view. It branches on mode, and in normal mode
            // returns false so the view's long-press handling still runs.
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // Normal mode records the touch-down point, and on release opens the app under the
                // finger or treats the tap as an empty-area action.
                if (mode == InteractionMode.NORMAL) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchDownX = event.getX();
                        // Canvas Y equals view-local Y plus the page offset. Example: view id 2,
                        // page height 1000 and touch Y 150 give 2150.
                        touchDownY = event.getY() + (view.getId() * main.getHeight());
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // A cancelled touch is checked as a possible swipe, and then the stored
                        // point is reset to zero.
                        if (enableNotificationBarGesture || enableSearchGesture) {
                            float yFinal = event.getY() + (view.getId() * main.getHeight());
                            checkIfIsGesture(event, yFinal);
                        }
                        touchDownX = 0;
                        touchDownY = 0;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        float xFinal = event.getX();
                        float yFinal = event.getY() + (view.getId() * main.getHeight());
                        // The app must be under both the release point and the touch-down point; a
                        // drag that starts on one label and ends on another does not open
                        // anything.
                        final App app = main.detectAppClick(xFinal, yFinal);
                        // Otherwise this counts as an empty-area tap.
                        if (app != null && main.contains(touchDownX, touchDownY, app)) {
                            // Generate click feedback
                            main.setClick(app);
                            // Draw wallpaper with feedback highlighted
                            if (app.packageName.equals("com.selvidex.ap15")) main.drawApps(null);
                            else main.drawApps(app);

                            // Makes the highlighted frame visible before the app launches.
                            createImageViews();
                            scrollView.invalidate();
                            // Open the app shortly after the click feedback is drawn
                            new Handler().postDelayed(new Runnable() {
                                // After 50 ms the highlight is cleared by a full refresh and the
                                // app is opened.
                                @Override
                                public void run() {
                                    refreshAll();
                                    main.openApp(app);
                                }
                            }, 50);
                            // Search is closed right away, before the delayed launch runs.
                            if (searchOpen) closeSearch();
                        } else {
                            // Two empty-area releases within 500 ms lock the screen. Example: taps
                            // at t=1000 and t=1400 lock; a third tap at t=2000 compares with 1400
                            // and does not.
                            if (enableLockScreen && enableLockScreenGesture) {
                                long clickTime = System.currentTimeMillis();
                                // When the lock runs, the bar toggle and swipe check below are
                                // skipped.
                                if (clickTime - lastClick <= 500) {
                                    lockScreen();
                                    return true;
                                }
                                lastClick = clickTime;
                            }
                            // With hidden bars enabled, each empty tap toggles them.
                            if (shouldHideBars) {
                                barsVisible = !barsVisible;
                                if (barsVisible) showSystemUI();
                                else hideSystemUI();
                            }
                            // Search stays open only when a swipe gesture was detected; a plain
                            // empty tap closes it.
                            boolean shouldCloseSearch = !enableNotificationBarGesture && !enableSearchGesture || !checkIfIsGesture(event, yFinal);
                            if (shouldCloseSearch && searchOpen) closeSearch();
                        }

                    }
                    return false;
                } else if (mode == InteractionMode.COLOR_PICKER) {
                    // Wallpaper colour reacts only to the initial press. Other colours also follow
                    // drag movement so sliders can be dragged.
                    if (event.getAction() == MotionEvent.ACTION_DOWN || (!configuringWallpaper && event.getAction() == MotionEvent.ACTION_MOVE)) {
                        // Raw screen coordinates are used because the picker is drawn at the
                        // current scroll position; yScrolled adds the scroll offset for
                        // canvas-space checks.
                        int xFinal = Math.round(event.getRawX());
                        int yFinal = Math.round(event.getRawY());
                        int yScrolled = yFinal + scrollView.getScrollY();
                        boolean holding = event.getAction() == MotionEvent.ACTION_MOVE;
                        // A false return means the picker is finished, so it is closed.
                        boolean renderAgain = main.textColorPicker.onTextColorPickerTouch(xFinal, yFinal, yScrolled, holding, currentPickerColorBeingConfigured, configuringWallpaper, configuringNotification, configuringStatusbar, scrollView.getScrollY());
                        if (renderAgain) refreshAll();
                        else closeColorPicker();
                    }
                    // Returns true so picker touches are consumed and do not reach long-press
                    // handling.
                    return true;
                } else if (mode == InteractionMode.SIZE_CHOOSER) {
                    // Holding a size picker button repeats its change: a runnable is posted at
                    // once and reposts itself every 100 ms until the touch ends.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Cancels any loop still pending from an earlier press so two loops never
                        // run together.
                        handler.removeCallbacks(runnable);
                        final int downX = Math.round(event.getRawX());
                        final int downY = Math.round(event.getRawY());
                        runnable = new Runnable() {
                            // Passed to the picker on each repeat and raised by one each time, so
                            // the step count grows the longer the button is held.
                            private int increment = 1;

                            public void run() {
                                // Coordinates are read from the DOWN event when the loop starts,
                                // so every repeat acts on the same point.
                                boolean renderAgain = main.textSizePicker.onTextSizePickerTouch(downX, downY, increment);
                                // True means the size changed. The layout is recomputed and the
                                // picker redrawn over it; false closes the picker.
                                if (renderAgain) {
                                    // With the background pattern dialog open, app layout is left
                                    // as is and only the pattern preview is redrawn.
                                    if (dialogs.backgroundPatternView == null) {
                                        main.setAppsDimensions();
                                        main.positionApps();
                                        main.drawApps(null);
                                        main.textSizePicker.drawTextSizePicker(scrollView.getScrollY());
                                        createImageViews();
                                        scrollView.invalidate();
                                        createImageViews();
                                    } else {
                                        main.drawApps(null);
                                        main.textSizePicker.drawTextSizePicker(scrollView.getScrollY());
                                        createImageViews();
                                        scrollView.invalidate();
                                        dialogs.backgroundPatternView.drawPattern(true);
                                    }
                                    increment++;
                                    handler.postDelayed(runnable, 100);
                                } else {
                                    closeTextSizePicker();
                                }
                            }
                        };
                        handler.post(runnable);
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                        // Releasing or cancelling stops the repeat loop.
                        handler.removeCallbacks(runnable);
                    }
                    return true;
                }
                return true;
            }
        };
        // layout
        imageViews = new ArrayList<ImageView>();
        // Image views stack top to bottom, each one page tall, inside the scroll view.
        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        createImageViews();
        // The subclass stops the scroll view from taking touches in picker modes, so drags go to
        // the image views' listener instead of scrolling.
        scrollView = new ScrollView(this) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // Do not scroll when picking color
                if (mode == InteractionMode.COLOR_PICKER || mode == InteractionMode.SIZE_CHOOSER) return false;
                return super.onInterceptTouchEvent(ev);
            }
        };
        // No scrollbar or overscroll glow over the drawn list.
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.addView(linearLayout);
        // Handle installation/uninstallation
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        // Keeps the app list in sync with package installs, removals, changes and updates, and
        // then redraws.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // Only a fresh install counts as added. The ADDED broadcast sent during an update
                // carries EXTRA_REPLACING and is treated like the other actions.
                boolean appAdded = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && (extras == null || !extras.getBoolean(Intent.EXTRA_REPLACING, false));
                // For package: URIs the scheme-specific part is the package name.
                main.appAddedOrRemoved(appAdded, intent.getData().getSchemeSpecificPart());
                refreshAll();
            }
        };
        registerReceiver(broadcastReceiver, filter);
        // The mount receiver is registered only when external storage is removable, and onDestroy
        // unregisters it only when it was created.
        if (Environment.isExternalStorageRemovable()) { // sd card removable?
            mediaMountedReceiver = new MediaMountedReceiver();
            // The mount broadcast carries a file: URI, so the filter matches only with this scheme.
            IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            mediaFilter.addDataScheme("file");
            registerReceiver(mediaMountedReceiver, mediaFilter);
        }

        // Root container: the scroll view fills it, and the search field and bar overlays are
        // added on top later.
        relativeLayout = new RelativeLayout(this);
        relativeLayout.addView(scrollView);
        // Runs before setContentView; on the newest API level this is where the bar overlay views
        // are added.
        if (enableStatusbarColor) setStatusbarColor();

        // Set main layout
        setContentView(relativeLayout);

        // The else branch runs when the field survived from an earlier creation of this same
        // object.
        if (inAppBilling == null) {
            inAppBilling = new InAppBilling(this);
        } else {
            inAppBilling.start(this, false, false);
        }
    }

    /**
     * Opened by a long press on an image view. It records the app at the touch-down point and then
     * shows the menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // touchDownX and touchDownY are already in canvas coordinates because the touch listener
        // added the page offset.
        appLongClicked = main.detectAppClick(this.touchDownX, this.touchDownY);
		// Marks the touch as used so the later cancel or release is not taken as a swipe.
		touchDownX = -1;
		touchDownY = -1;
		this.menu.open(this);
	}

    /**
     * Unregisters the receivers from onCreate and frees the app model's resources.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        if (mediaMountedReceiver != null) {
            unregisterReceiver(mediaMountedReceiver);
        }
        // remove icons and cached app labels
        main.profileManager.onDestroy();
        // Frees the drawn content after the profile manager cleanup.
        main.recycle();
        super.onDestroy();
    }

    /**
     * Any key first closes the open picker or rules dialog, in that order of priority. Back is
     * then consumed so the launcher is never finished by it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mode == InteractionMode.COLOR_PICKER) closeColorPicker();
        else if (mode == InteractionMode.SIZE_CHOOSER) closeTextSizePicker();
        else if (dialogs.advancedRulesView != null) dialogs.closeAdvancedRulesDialog();
        else if (dialogs.backgroundPatternView != null) dialogs.closeBackgroundPatternDialog();
        // Back also closes search when it is open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchOpen) closeSearch();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The notification receiver is unregistered when notifications are on; the catch covers the
     * case where onResume did not register it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (showNotifications) {
            try {
                unregisterReceiver(notificationUpdateReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Forwards billing updates to the InAppBilling helper that owns the purchase flow.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        this.inAppBilling.onPurchasesUpdated(this, billingResult, purchases);
    }

    /**
     * Continues the action that was waiting on a permission, but only when the first requested
     * permission is the expected one and it was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == READ_PERMISSION_REQUEST_CODE) {
            // With read access granted, the font chooser opens without a folder URI.
            if (permissions.length > 0 && permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (dialogs.fontModifierPendingPermission != null) {
                    dialogs.openMemoryFontsChooserDialog(dialogs.fontModifierPendingPermission, null);
                }
            }
        } else if (requestCode == WRITE_PERMISSION_REQUEST_CODE) {
            // With write access granted, the advanced rules dialog continues saving its preset to
            // a file.
            if (permissions.length > 0 && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (dialogs.advancedRulesView != null) dialogs.advancedRulesView.getPresetNameAndSaveToFile();
            }
        }
    }

    /**
     * Reapplies the bar preference each time the launcher returns to the front, then refreshes
     * notification badges.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Hide or show system bars based on settings
        if (shouldHideBars) hideSystemUI();
        else showSystemUI();
        // Update notifications based on settings
        if (showNotifications && notificationsAreEnabled()) {
            // From Tiramisu, dynamic receivers must state whether they are exported; this one is
            // registered as exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(notificationUpdateReceiver, new IntentFilter(MainNotificationListener.NOTIFICATIONS_LIST_CHANGED), Context.RECEIVER_EXPORTED);
            else registerReceiver(notificationUpdateReceiver, new IntentFilter(MainNotificationListener.NOTIFICATIONS_LIST_CHANGED));
            updateNotifications();
        } else if (showNotifications) {
            // If notification access was revoked while the setting was on, the setting is switched
            // off and saved instead of registering.
            showNotifications = false;
            PreferencesUtils.saveBoolean(this,"show-notifications", false);
        }
        // An "init" event is sent on every resume.
        analyticsHttpPost(false, null, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Stops and drops the request queue, cancelling requests tagged with this activity, and closes
     * the billing connection. The billing helper therefore has to exist by now.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (requestQueue != null) {
            requestQueue.cancelAll(this);
            requestQueue.stop();
            requestQueue = null;
        }
        // inAppBilling is assigned in onCreate, which runs before any onStop.
        inAppBilling.billingClient.endConnection();
    }

    /**
     * Shows a bottom search field and shrinks the drawing area to the visible frame when the
     * keyboard opens. Each keystroke refilters the apps through refreshAll.
     */
    public void openSearch() {
        searchOpen = true;
        currentSearchText = "";

        // closeSearch removes this field and sets the reference back to null.
        searchEditText = new EditText(this);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence input, int i, int i1, int i2) {
                // A trailing newline (Enter on a single-line keyboard) opens the first app in the
                // filtered order when there is one, and closes search either way.
                if (input.length() > 0 && input.charAt(input.length() - 1) == '\n') {
                    if (main.sortedApps.length > 0) {
                        main.openApp(main.sortedApps[0]);
                        closeSearch();
                    } else {
                        closeSearch();
                    }
                } else {
                    currentSearchText = input.toString();
                    refreshAll();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // The field spans the width and is pinned to the bottom of the root layout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        relativeLayout.addView(searchEditText, params);

        final View decorView = getWindow().getDecorView();
        // On each layout pass it compares the visible frame's bottom with the layout height. A
        // change, such as the keyboard opening, resizes the layout and the drawing height to
        // match.
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);

                ViewGroup.LayoutParams layoutParams = relativeLayout.getLayoutParams();
                // Example: with the keyboard open the frame bottom might be 1200 while the height
                // is MATCH_PARENT (-1), giving a difference of 1201, so the height becomes 1200.
                int heightDiff = r.bottom - layoutParams.height;
                if (heightDiff != 0) {
                    layoutParams.height = r.bottom;
                    main.setHeight(r.bottom);
                    relativeLayout.setLayoutParams(layoutParams);
                    // Resets to the full list; refreshAll filters it again because searchOpen is
                    // true.
                    main.sortedApps = main.apps;
                    refreshAll();
                }
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        // Focuses the field and asks for the soft keyboard, which then triggers the layout
        // listener above.
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Full redraw pipeline. When search is open the filter runs first, then rules, weights, sizes,
     * positions, colours and drawing, each stage using the previous stage's results.
     */
    public void refreshAll() {
        if (searchOpen) main.sortedApps = main.appManager.filterApps(main.apps, currentSearchText);
        rules.applyRulesToApps();
        main.setAppsWeights();
        main.setAppsDimensions();
        main.positionApps();
        main.setAppsColors();
        main.drawApps(null);
        // An open picker is redrawn over the fresh frame at the current scroll offset so it stays
        // visible.
        if (mode == InteractionMode.COLOR_PICKER)
            main.textColorPicker.drawColorPicker(scrollView.getScrollY(), currentPickerColorBeingConfigured, configuringWallpaper, configuringNotification, configuringStatusbar);
        else if (mode == InteractionMode.SIZE_CHOOSER)
            main.textSizePicker.drawTextSizePicker(scrollView.getScrollY());
        // The bitmaps are swapped into the views last, after every drawing step.
        createImageViews();
        scrollView.invalidate();
    }

    /**
     * Opens the system accessibility settings unless the service is already running. A device
     * without that screen is ignored.
     */
    public void requestAccessibilityPermissions() {
        if (MainAccessibilityService.instance == null) {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /**
     * Sends a named analytics event with details, for use by other classes.
     */
    public void sendEvent(String category, String details) {
        analyticsHttpPost(true, category, details);
    }

    /**
     * Colours the system bars with the picker's status bar colour. On the newest API level it uses
     * overlay views, created once and then recoloured; on older levels it sets the window's bar
     * colours.
     */
    public void setStatusbarColor() {
        Window window = getWindow();
        // On this level overlay views are shown only while bars are visible and the feature is on;
        // otherwise they are removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (enableStatusbarColor && barsVisible) {
                // Set statusbar color
                if (statusBarView == null) {
                    // Status bar height
                    Resources resources = getResources();
                    // Heights come from the system's own status and navigation bar dimension
                    // resources, looked up by name.
                    @SuppressLint("DiscouragedApi") int heightStatusBar = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
                    statusBarView = new View(this);
                    statusBarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightStatusBar));
                    // Navigation bar height
                    @SuppressLint("DiscouragedApi") int heightNavigationBar = resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen", "android"));
                    navigationBarView = new View(this);
                    // The navigation overlay is aligned to the bottom and the status overlay stays
                    // at the top of the root layout.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightNavigationBar);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    navigationBarView.setLayoutParams(params);
                    // Set color
                    statusBarView.setBackgroundColor(main.textColorPicker.getStatusbarColor());
                    navigationBarView.setBackgroundColor(main.textColorPicker.getStatusbarColor());
                    // Configure window flags
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    // Add to view
                    relativeLayout.addView(statusBarView);
                    relativeLayout.addView(navigationBarView);
                } else {
                    // Set new colors
                    statusBarView.setBackgroundColor(main.textColorPicker.getStatusbarColor());
                    navigationBarView.setBackgroundColor(main.textColorPicker.getStatusbarColor());
                }
            } else {
                // Removes the overlays only when they exist, and restores translucent bars.
                if (statusBarView != null) {
                    // Remove status bar overlay
                    relativeLayout.removeView(statusBarView);
                    relativeLayout.removeView(navigationBarView);
                    statusBarView = null;
                    navigationBarView = null;
                    // Translucent flags are restored so content can show under the bars again.
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                }
            }
        } else {
            // Older levels set the window's bar colours directly, or reset them to black with
            // translucent bars when the feature is off.
            if (enableStatusbarColor) {
                // Set statusbar color
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(main.textColorPicker.getStatusbarColor());
                window.setNavigationBarColor(main.textColorPicker.getStatusbarColor());
            } else {
                // Remove statusbar color
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.BLACK);
                window.setNavigationBarColor(Color.BLACK);
            }
        }
    }

    /**
     * Shows the bars again while keeping content laid out under them, and refreshes the overlay on
     * the newest API level.
     */
    public void showSystemUI() {
        // Without the hide flags the bars become visible, while the layout flags keep the content
        // at full size.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        barsVisible = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM && enableStatusbarColor) setStatusbarColor();
    }

    public void surtic() {
    }

    /**
     * Reloads notification intents, resets the list to all apps that are not hidden, and redraws.
     */
    public void updateNotifications() {
        getNotifications();
        main.sortedApps = main.appManager.appsWithoutHidden(main.apps);
        refreshAll();
    }
}
