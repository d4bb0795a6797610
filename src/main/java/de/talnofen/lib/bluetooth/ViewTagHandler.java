package de.talnofen.lib.bluetooth;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Helper class to store the design width of a bitmap to enable scaling
 * related to the actual screen resolution.
 */
public class ViewTagHandler implements View.OnTouchListener {
    final HandControlActivity activity;

    // Key code for product specific command implementation   
    public int keyCode = 0;

    // Target frame number, where to switch to directly
    public int flipTarget;

    // Design width of the view size. The size has to be stored
    // here because the standard layout parameters are relative 
    // to the screen size and not so high resolute as the pixel
    // dimensions, which can be used here
    public int baseWidth;

    // Design height of the view size. The size has to be stored
    // here because the standard layout parameters are relative 
    // to the screen size and not so high resolute as the pixel
    // dimensions, which can be used here
    public int baseHeight;

    // Here the padding value at the bottom can be stored for scaling
    public int paddingBottom;

    // Here the padding value at the left can be stored for scaling
    public int paddingLeft;

    // Here the padding value at the right can be stored for scaling
    public int paddingRight;

    // Here the padding value at the top can be stored for scaling
    public int paddingTop;

    // LED mask
    public int ledMask;

    // Status mask
    public int statusMask;

    // Do not resize view
    public boolean noResize;

    /**
     * Parses the layout tag as ';'-separated tokens matched by prefix, for example
     * "key0x10;ledMask0x04". Several tokens may combine. The activity's ledViews and statusViews
     * must already exist. An unparsable number throws out of the constructor.
     */
    public ViewTagHandler(HandControlActivity activity, View v) {
        this.activity = activity;

        // Setup
        noResize = false;
        // -1 means "no flip target", and onTouch then sends key commands instead.
        flipTarget = -1;

        // Get layout parameters
        ViewGroup.LayoutParams params = v.getLayoutParams();

        // Keep base size from layout
        baseWidth = params.width;
        // For ImageViews that hold an image, WRAP_CONTENT is replaced below by the
        // intrinsic size plus padding. Example: a 100 px image with 10 px left and right padding
        // gives baseWidth 120.
        baseHeight = params.height;

        // Keep paddings
        paddingBottom = v.getPaddingBottom();
        paddingLeft = v.getPaddingLeft();
        paddingRight = v.getPaddingRight();
        paddingTop = v.getPaddingTop();

        if (v instanceof ImageView && ((ImageView)v).getDrawable() != null) {
            // Get image of view as drawable
            Drawable image = ((ImageView)v).getDrawable();

            // Enable anti aliasing of the image to get smooth scaling
            if (image instanceof BitmapDrawable) {
                BitmapDrawable bitmap =  (BitmapDrawable)image;
                bitmap.setAntiAlias(true);
                bitmap.setFilterBitmap(true);                              
            }

            // Enable filtering to get smooth scaling
            image.setFilterBitmap(true);

            if (baseWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // Width is relative to image size
                baseWidth = image.getIntrinsicWidth() + paddingLeft + paddingRight;                 
            }
            if (baseHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // Height is relative to image size
                baseHeight = image.getIntrinsicHeight() + paddingTop + paddingBottom;                   
            }
        }

        // Get tag
        Object tag = v.getTag();

        // Is there a tag?
        if (tag != null) {
            String tagText = tag.toString();

            String[] tokens = tagText.split(";");

            for (int i=0;i<tokens.length;i++) {
                // Key from layout xml tag?
                if (tokens[i].startsWith("key")) {
                    // Get value after "key"
                    String keyCodeText = "";
                    // The length of "key". Long.decode accepts decimal, 0x or # hex, and octal
                    // with a leading 0. "key0x10" gives 16, and the int cast keeps the low 32
                    // bits.
                    int index = 3; 

                    keyCodeText = tokens[i].substring(index);

                    // Convert in long
                    keyCode = (int) Long.decode(keyCodeText).longValue();

                    // Add listener to react on touch events
                    v.setOnTouchListener(this);
                }

                // Flip to frame from layout xml tag?
                if (tokens[i].startsWith("flip")) {
                    // Get value after "flip"
                    String flipTargetText = "";
                    // The length of "flip". Integer.decode reads a leading 0 as octal, so
                    // "flip010" targets frame 8.
                    int index = 4; 

                    flipTargetText = tokens[i].substring(index);

                    // Convert in integer
                    flipTarget = Integer.decode(flipTargetText);

                    // Add listener to react on touch events
                    v.setOnTouchListener(this);
                }

                // LED mask from layout xml tag?
                if (tokens[i].startsWith("ledMask")) {
                    // Get value after "ledMask"
                    String ledMaskText = "";
                    // The length of "ledMask". The view is added to ledViews when the tag is first
                    // parsed.
                    int index = 7;

                    ledMaskText = tokens[i].substring(index);

                    // Convert in long
                    ledMask = (int) Long.decode(ledMaskText).longValue();

                    // Add view to vector of views with LED function
                    activity.ledViews.add(v);
                }

                // Status mask from layout xml tag?
                if (tokens[i].startsWith("statusMask")) {
                    // Get value after "statusMask"
                    String statusMaskText = "";
                    // The length of "statusMask".
                    int index = 10; 

                    statusMaskText = tokens[i].substring(index);

                    // Convert in integer
                    statusMask = Integer.decode(statusMaskText);

                    // Add view to vector of views with status function
                    activity.statusViews.add(v);
                }

                // No resize from layout xml tag?
                if (tokens[i].startsWith("noResize")) {
                    // With noResize, rescale leaves both size and padding untouched.
                    noResize = true;
                }
            }
        }                   
    }

    /**
     * Calculate the actual width of the relatet view.
     * 
     * @param v Related view.
     * @param width Actual screen width.
     * @param designWidth Predefined fixed width for scaling calculation
     */
    public void rescale(View v, int width, int designWidth) {
        if (!noResize) {
            // Get registrated base height and width to use it to resize the view
            ViewGroup.LayoutParams params = v.getLayoutParams();
            // Integer arithmetic that truncates. Example: baseWidth 120, width 704, design 600
            // gives 120 * 704 / 600 = 140. Multiplying first keeps precision. match_parent (-1)
            // and wrap_content (-2) are kept as they are.
            params.width = baseWidth < 0 ? baseWidth : baseWidth * width / designWidth;
            params.height = baseHeight < 0 ? baseHeight : baseHeight * width / designWidth;
            v.setPadding(paddingLeft * width / designWidth, paddingTop * width / designWidth, paddingRight * width / designWidth, paddingBottom * width / designWidth);
            v.setLayoutParams(params);
        }
    }

    /**
     * Reacts on touch events and get's the related OutputTask and Thread to change the sending data state.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touched a view with registered frame flip?
        if (flipTarget != -1) {
            // Touch event detected?
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Flip views only switch frames, with no command sent. A higher target slides in
                // from the right, and any other target slides in from the left.
                activity.vibrate(30);

                // Set up the right transition direction and sliding
                if (activity.flipper.getDisplayedChild() < flipTarget) {
                    activity.flipper.setInAnimation(activity.slideInFromRight());
                    activity.flipper.setOutAnimation(activity.slideOutToLeft()); 
                } else { 
                    activity.flipper.setInAnimation(activity.slideInFromLeft());
                    activity.flipper.setOutAnimation(activity.slideOutToRight());                       
                } 

                // Flip to target frame
                activity.flipper.setDisplayedChild(flipTarget); 
            } 
        }
        else if (activity.outputTask != null && activity.outputThread != null) {
            // Touch event detected?
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Interrupting cuts the output thread's 100 ms sleep short, so the first packet
                // for the new command goes out at once.
                activity.outputTask.setCommand(keyCode);

                // Do send immediate
                activity.outputThread.interrupt();
                activity.vibrate(30);
            }

            // Off event detected?
            if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                // Releasing or cancelling the touch resets the command to 0, so the output loop
                // sends empty frames.
                activity.outputTask.setCommand(0);

                // Do send immediate
                activity.outputThread.interrupt();
            }
        }           
        // Returns false so the view's own touch handling still runs.
        return false;
    }
}
