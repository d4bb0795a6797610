package de.talnofen.lib.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

/**
 * Abstract activity for Bluetooth controlled devices.
 * <p>
 * Here you will find all basic functions to access the bluetooth device
 * and to do the graphics processing of the tablet app. The user interface
 * has to be implemented individually in each layout xml of the using
 * project.
 */
public abstract class HandControlActivity extends Activity {

    // View flipper for multi screen design
    protected ViewFlipper flipper;

    // Android resource to vibrate on user events
    protected Vibrator vibrator;

    // Toggle switch for vibration
    protected CheckBox vibrateToggle;

    // Gesture detection (left / right)
    protected GestureDetector gestureDetector;

    // Touch display handling
    protected View.OnTouchListener touchListener;

    // Bluetooth connection
    protected BluetoothConnection connection;

    // Connection status: true = connected
    protected boolean connected;

    // Output with sending command
    protected OutputTask outputTask;

    // Input task for status output / LED indicators
    protected InputPollTask inputTask;

    // Output message view on the top
    protected TextView messageView = null;

    // The output task runs as a thread, so the wait and sleep functions will not block
    protected Thread outputThread;
    // The input task runs as a thread, so the wait and sleep functions will not block
    protected Thread inputThread;

    // Splash screen
    protected boolean splashEnabled;

    // -----------------------------------------------
    //                 LEDs / Status
    // -----------------------------------------------

    // Updates both, leds and status
    protected Runnable refreshRunnable = new StatusRefreshRunnable(this);

    // Toogle variable to check, if state shall be refreshed
    boolean ledChanged;

    // Each LED LevelListDrawable has a mask (bit in the state byte) and a ImageButton view, to diplay one of the LEDs
    ArrayList<View> ledViews;

    // Actual state byte for all LEDs
    protected int ledState = 0x00;

    // Toogle variable to check, if state shall be refreshed
    boolean statusChanged;

    // Each status view has a mask and a ImageButton view, to diplay the status
    ArrayList<View> statusViews;

    // Actual connection state
    protected int statusState = -1;

    // Scale factor applied to the screen height
    protected float scaleFactor;

    // Design width. This is the width of resolution 1024x600, to which the App was designed for
    protected int designWidth;

    /**
     * Helper function to check the actual display orientation
     * 
     * @param d display to check
     * @return true, if landscape mode detected
     */    
    protected static boolean isLandscape(Display d) {
        // The reported width and height already follow the current rotation, so at every
        // rotation they are compared as they are. Any other rotation value gives false.
        boolean bLandscape = true;

        int width = d.getWidth();
        int height = d.getHeight();
        switch (d.getOrientation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                bLandscape = (width > height);
                break;
            default:
                bLandscape = false;
        }   
        return bLandscape;    
    }

    /**
     * Returns the base slide animation from right to 0 coordinates.
     * 
     * @return Translate animation to slide the active view in.
     */
    protected Animation slideInFromRight() {
        // Starts one parent width to the right (1.0) and ends at 0. Vertical position stays fixed,
        // and the slide lasts 500 ms.
        TranslateAnimation slideInFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideInFromRight.setDuration(500);
        slideInFromRight.setInterpolator(new AccelerateInterpolator());
        return slideInFromRight;
    }

    /**
     * Vibrates with the given duration time id the toggle option is set.
     * 
     * @param time Time in milliseconds to vibrate.
     */
    public void vibrate(int time) {
        // Does nothing while the vibration checkbox is unchecked. The checkbox is looked up in
        // onCreate, so it is only usable after that.
        if (vibrateToggle.isChecked())
            vibrator.vibrate(time);
    }

    /**
     * Called by the input thread on every poll. A value is stored and flagged only when it differs
     * from the stored one. ledState starts at 0, so a first LED state of 0 flags nothing.
     * statusState starts at -1, so the first real status is always flagged.
     */
    public void setLevels(int newLedState, int newStatusState) {
        // LED state has changed?
        if (ledState != newLedState) {
            // Keep new state
            ledState = newLedState;

            // Do a graphical update
            ledChanged = true;
        }

        // Status state has changed?
        if (statusState != newStatusState) {
            // Keep new state
            statusState = newStatusState;

            // Do a graphical update
            statusChanged = true;
        }

        // Graphical update did happen?
        if (ledChanged || statusChanged) {
            // Views may only be changed on the UI thread, and this method runs on the input
            // thread.
            runOnUiThread(refreshRunnable);
        }        
    }

    /**
     * Scale all views, views groups, images and other resources on the view group and all views subordinated to this group.
     * This function is recursivly called by itself and it needs the information about the designed width to scale the
     * view(s) with the actual screen resolution.
     * 
     * @param viewGroup Group of views, which contains all views to scale
     * @param fixedWidth Design width to support the scaling
     * @param resScale Factor applied to the screen height to limit the scaling width
     */
    protected void scaleViews(ViewGroup viewGroup, int fixedWidth, float resScale) {
        // Get actual screen resolution 
        DisplayMetrics metrics = viewGroup.getContext().getResources().getDisplayMetrics();

        // Calculate actual scaling     
        int width = metrics.widthPixels;
        // The effective width is capped by the scaled screen height. Example for portrait (factor
        // 0.55, design 600) on an 800x1280 screen: 1280 * 0.55 = 704, and 800 > 704, so width =
        // 704 and views grow by 704/600.
        float height = metrics.heightPixels * resScale;
        if (width > Math.round(height))
            width = Math.round(height);

        // Only leaf views are resized; groups are only descended into. Each leaf keeps its
        // ViewTagHandler in its tag, so later calls scale from the stored design sizes instead of
        // from already scaled sizes.
        for (int i=0;i<viewGroup.getChildCount();i++) {
            try {
                View v = viewGroup.getChildAt(i);

                if (v instanceof ViewGroup) {
                    // Scale group
                    scaleViews((ViewGroup)v, fixedWidth, resScale);
                } else {
                    // Scale single view
                    Object tag = v.getTag();
                    ViewTagHandler viewTagHandler;

                    // On the first pass the tag is still the layout string. The ViewTagHandler
                    // constructor parses it, and the handler then replaces it.
                    if (tag instanceof ViewTagHandler)
                        viewTagHandler = (ViewTagHandler)tag;
                    else {
                        viewTagHandler = new ViewTagHandler(this, v);
                        v.setTag(viewTagHandler);
                    }

                    viewTagHandler.rescale(v, width, fixedWidth);
                }
            } catch (Exception e) {
                Log.e("initViews", "get settings", e);
            }
        }   
    }

    /**
     * Abstract function wich have to setup all the views to pass all the views to several lists
     * and also setting up several values like position and size to keep the rasolution dependent
     * information.
     */
    public abstract void setupViews();

    /**
     * Returns the base slide animationfrom 0 to left coordinates.
     * 
     * @return Translate animation to slide the active view out.
     */
    protected Animation slideOutToLeft() {   
        // Moves from 0 to one parent width to the left (-1.0) over 500 ms.
        TranslateAnimation slideOutToLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideOutToLeft.setDuration(500);
        slideOutToLeft.setInterpolator(new AccelerateInterpolator());
        return slideOutToLeft;
    }

    /**
     * Show a message on the top of the main view. This message can be assigned optional to a timeout,
     * where the message area will disappear again.
     * 
     * @param resId ID of the message string to show.
     * @param hideMillis Time the message area will be visible in Milliseconds. 0 = no timeout.
     */
    void showMessage(final int resId, final int hideMillis) {
        // Shall be displayed only, when connected to a hand
        if (!connected)
            return;

        // Show the message on the UI thread
        runOnUiThread(new MessageRunnable(this, resId, hideMillis));
    }

    /**
     * Returns the base slide animation from left to 0 coordinates.
     * 
     * @return Translate animation to slide the active view in.
     */
    protected Animation slideInFromLeft() {
        // Starts one parent width to the left (-1.0) and ends at 0, over 500 ms.
        TranslateAnimation slideInFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideInFromLeft.setDuration(500);
        slideInFromLeft.setInterpolator(new AccelerateInterpolator());
        return slideInFromLeft;
    }

    /**
     * Returns the base slide animation from 0 to right coordinates.
     * 
     * @return Translate animation to slide the active view out.
     */
    protected Animation slideOutToRight() {
        // Moves from 0 to one parent width to the right (1.0) over 500 ms.
        TranslateAnimation slideOutToRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideOutToRight.setDuration(500);
        slideOutToRight.setInterpolator(new AccelerateInterpolator());
        return slideOutToRight;
    }

    /**
     * Apply a graphical refresh on the LEDs images, due to an actual change of Bluetooth transmitted LED mask.
     */
    public void applyLedLevels() {
        // Check for each attached ViewTagHandler(from its tag), based in withe view-group this view is located
        for (int i=0;i<ledViews.size();i++) {
            // Views reach ledViews only through the ViewTagHandler constructor, so their tag is
            // expected to be that handler.
            View view = ledViews.get(i);

            ViewTagHandler viewTagHandler = (ViewTagHandler) view.getTag();

            // Level by comparising the tag LED mask with the receiced state byte
            int level = ledState & viewTagHandler.ledMask;

            // The view may show a LevelListDrawable or a StateListDrawable;
            // the latter gets the checked state set or removed depending on the level.
            Drawable drawable = null;
            // The level is the masked bits, not 0 or 1. For example, mask 0x04 with state 0x05
            // gives level 4, so the level list items must cover that value.
            if (view.getBackground() != null) {
                drawable = view.getBackground();
                drawable.setLevel(level);
            }
            if (view instanceof ImageButton){
                // Get ImageButton (normal image code)
                if (((ImageButton)view).getDrawable() instanceof LevelListDrawable) {
                    drawable = ((ImageButton)view).getDrawable();
                    drawable.setLevel(level);                    
                }

                // Get ImageButton (in case a StateListDrawable is attached)
                if (((ImageButton)view).getDrawable() instanceof StateListDrawable) {
                    // Find if any state exists at all in our drawable
                    drawable = ((ImageButton)view).getDrawable();
                    // A StateListDrawable has no levels, so the level is mapped to state_checked:
                    // a non-zero level adds it and level 0 removes it. setState is only called
                    // when the state actually has to change.
                    boolean bTakeState = false;
                    int[] state = drawable.getState();

                    // Is the checked state present at all?
                    for (int j=0;j<state.length;j++) {
                        if (state[j] == android.R.attr.state_checked) {
                            bTakeState = true;
                            break;
                        }
                    }

                    // Checked state and level not correct?
                    if (bTakeState && level == 0) {

                        // Keep state, but remove checked state
                        int[] stateNew = new int[state.length - 1];
                        // The new array is one entry shorter, and every entry except state_checked
                        // is copied in order.
                        int jNew = 0;

                        for (int j=0;j<state.length;j++) {
                            if (state[j] != android.R.attr.state_checked) {
                                stateNew[jNew] = state[j];
                                jNew++;
                            }  
                        }

                        state = stateNew;
                        drawable.setState(state);
                    }

                    // Checked state and level not correct?
                    if (!bTakeState && level != 0) {

                        // Keep state, but set checked state
                        int[] stateNew = new int[state.length + 1];

                        for (int j=0;j<state.length;j++) {
                            stateNew[j] = state[j]; 
                        }

                        // The copied states keep their order, and state_checked is appended at the
                        // end.
                        stateNew[state.length] = android.R.attr.state_checked;                              
                        state = stateNew;

                        drawable.setState(state);
                    }
                }
            } else if (view instanceof ImageView && ((ImageView)view).getDrawable() != null)
                ((ImageView)view).getDrawable().setLevel(level);
        }       
    }

    /**
     * Apply a graphical refresh on the status images, due to an actual change of Bluetooth transmitted status mask.
     */
    public void applyStatusLevels() {
        // Same as LEDs...
        for (int i=0;i<statusViews.size();i++) {
            // While statusState is still -1, the AND yields the whole mask, so each view shows its
            // full mask level.
            View view = statusViews.get(i);
            ViewTagHandler viewTagHandler = (ViewTagHandler) view.getTag();
            int level = statusState & viewTagHandler.statusMask;

            if (view.getBackground() != null) {
                Drawable drawable = view.getBackground();
                drawable.setLevel(level);
            }

            // ImageViews without a drawable are skipped here.
            if (view instanceof ImageView) {
                Drawable image = ((ImageView)view).getDrawable();
                if (image != null) {
                    image.setLevel(level);                    
                }
            }
        }       
    }

    /**
     * Show the home page
     */
    public void showHomePage() {
        // Show frame #0
        flipper.setDisplayedChild(0);
    }

    /**
     * Call the super back with additional functionality to store the vibration toogle 
     * state to the preferences and to close the application
     */
    @Override
    public void onBackPressed() {
        // Options and info page are the last two frames
        int child = flipper.getChildCount() - 2;

        // Still on options or info page? Simple go to home page.
        if (flipper.getDisplayedChild() == child || flipper.getDisplayedChild() == child + 1)
            showHomePage();
        else {
            // Stop threads
            outputTask.stop();
            // The last two flipper children are options and info. Leaving from any other page
            // stops both tasks before finishing. The output thread closes the connection once its
            // loop ends.
            inputTask.stop();
            connection.setAddress(null);

            // Store vibration toggle state
            SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            // "MyPrefsFile" also holds "lastMAC". commit writes synchronously, so the toggle is
            // saved before finish.
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("vibrate", vibrateToggle.isChecked());
            editor.commit();

            // Leave App
            finish();
        }
    }

    /**
     * Here the views will be initialized as objects to access it 
     * later secure on runtime. Initial states can be set to 
     * some variables. After all, the UI and views will be scaled
     * to support different tablet sizes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every page is a child of the flipper, in this order: content pages first, then the
        // splash frame (only when enabled), then options, then info.
        super.onCreate(savedInstanceState);

        connected = false;

        // Portrait is designed for width 600 and landscape for 1024. The factor limits the
        // effective width relative to screen height (see scaleViews).
        designWidth = 600;
        scaleFactor = 0.55f;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            designWidth = 1024;
            scaleFactor = 1.86f;
        }
        // We can use the home button only for supported platforms
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            getActionBar().setHomeButtonEnabled(true);

        // Init all views
        setupViews();

        // Vibratio toggle
        vibrateToggle = (CheckBox) findViewById(ResId.toggleVibrate);

        // Setup orientation
        int orientation = getResources().getInteger(ResInteger.orientation); 
        // The orientation resource means: 0 locks whatever orientation is current, 1 forces
        // portrait, 2 forces landscape. Any other value leaves the request unchanged.
        if (orientation == 0) {
            if (isLandscape(getWindowManager().getDefaultDisplay()))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == 1)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (orientation == 2)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // With the splash screen, the frame at childCount - 3 is shown first. The fade animations
        // stay on the flipper until a later switch sets its own.
        splashEnabled = getResources().getBoolean(ResBool.splashScreen);

        // Use splash screen?
        if (splashEnabled) {
            // Set animation
            flipper.setOutAnimation(this, android.R.anim.fade_out);
            flipper.setInAnimation(this, android.R.anim.fade_in);

            // Show splash screen
            flipper.setDisplayedChild(flipper.getChildCount() - 3);
            // The Handler is created on the main thread, so the splash is hidden on that thread
            // after 3600 ms.
            Handler handler = new Handler();
            handler.postDelayed(new SplashHideRunnable(this), 3600);
        } else {
            // Show frame #0
            showHomePage();
        }

        // Set version infos
        String versionName = "unknown";
        // If the package info lookup fails, the text falls back to "Vunknown.0".
        int verCode = 0;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            verCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView)findViewById(ResId.version_info)).setText("V" + versionName + "." + verCode);

        // Reset views lists
        ledViews = new ArrayList<>(4);
        // Both lists must exist before scaleViews, because the ViewTagHandler constructors add LED
        // and status views to them while parsing tags.
        statusViews = new ArrayList<>(4);

        // Native density scaling
        scaleViews(flipper, designWidth, scaleFactor);

        // Resource for vibration. May be blocked by the Android configuration.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Get old vibration toggle state from the preferences
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // Vibration is off when no value has been stored yet.
        vibrateToggle.setChecked(settings.getBoolean("vibrate", false));  

        // Gesture handling
        gestureDetector = new GestureDetector(new FlingGestureListener(this));
        // Touches on the activity reach gestureDetector through onTouchEvent. touchListener
        // forwards touches from individual views to the same detector.
        touchListener = new GestureTouchListener(this);
    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(ResMenu.menu_handschalter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The options and info frames are shown without animation. They sit at childCount - 2 and
        // - 1, matching onBackPressed. Every item is reported as handled.
        int id = item.getItemId();

        // Go to options
        if (id == ResId.options) {
            flipper.setOutAnimation(null);
            flipper.setInAnimation(null);
            flipper.setDisplayedChild(flipper.getChildCount() - 2);

            // Hide message area
            if (messageView != null)
                messageView.setVisibility(View.GONE);
        }

        // Go to info page
        if (id == ResId.info) {
            flipper.setOutAnimation(null);
            flipper.setInAnimation(null);
            flipper.setDisplayedChild(flipper.getChildCount() - 1);

            // Hide message area
            if (messageView != null)
                messageView.setVisibility(View.GONE);
        }

        // Go to device searching
        else if(id == ResId.selectDevice) {
            Intent btIntent = new Intent(this, BluetoothSearchActivityBaseClass.class);
            startActivity(btIntent);
        }

        // Go to logo screen
        if(id == android.R.id.home) {
            flipper.setOutAnimation(null);
            flipper.setInAnimation(null);

            // Show frame #0
            showHomePage();
        }
        return true;
    }

    /**
     * Stops the threads and the bluetooth connection on suspending or finishing the App
     */
    @Override
    public void onPause() {
        // Stop threads
        outputTask.stop();
        // Both loops exit at their next check of the running flag. Clearing connected makes
        // showMessage ignore further messages.
        inputTask.stop();
        connection.setAddress(null);
        connected = false;

        super.onPause();
    }

    /**
     * Creates the bluetooth connection and starts the input and output threads
     */
    @Override
    public void onResume() {
        // The Bluetooth-Address will be saved in the preferences
        SharedPreferences preferences;
        // Every resume builds a new connection, codec and pair of threads; the previous ones were
        // stopped in onPause.
        String sAddress = "";

        if (messageView != null)
            messageView.setVisibility(View.GONE);

        super.onResume();

        preferences = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        // A "lastMAC" value of the wrong type is deleted, and the empty address is used instead.
        try {
            sAddress = preferences.getString("lastMAC", "");
        }
        catch (ClassCastException e) {
            // Wrong type in preferences? Delete the saved preference
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("lastMAC");
            editor.commit(); 
        }

        // Create new Bluetooth connection
        connection = new BluetoothConnection(this);
        connection.setAddress(sAddress);

        // Stream handler
        BluetoothStreams streams = new BluetoothStreams(connection);

        // LED protocol
        PacketCodec protocol = new PacketCodec(streams);

        // Output task
        outputTask = new OutputTask(streams, protocol);
        // The output and input tasks share one PacketCodec and one BluetoothStreams.
        outputThread = new Thread(outputTask, "OutputThread - ioTask");

        // Input task
        inputTask = new InputPollTask(protocol, this);
        inputThread = new Thread(inputTask, "InputThread - ledTask");

        // Set before the threads start, so messages triggered by the tasks are shown.
        connected = true;

        outputThread.start();   
        inputThread.start();  
    }


    /**
     * This function is processing the detected touch events
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
