/*
 * Shows a small draggable, non-focusable dialog holding a capture button and an underlined cancel
 * link. One live instance is tracked in current, and newInstance dismisses any earlier one before
 * creating another. The constructor stores the Activity and builds the layout at once, measuring
 * the content so its size can drive positioning. Touches on the root view drag the window by
 * rewriting its layout x and y. The position is recorded in static fields so restorePosition can
 * reapply it, and a near-stationary press becomes a click on the container.
 */
package so.plotline.insights.Modal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import so.plotline.insights.FlowViews.FlowViewUtils;
import so.plotline.insights.Helpers.EventTracker;
import so.plotline.insights.Network.NetworkClient;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

public class FloatingButtonDialog extends Dialog implements View.OnTouchListener {
    public FrameLayout container;
    /**
     * Static, so a single dialog is tracked across all callers.
     */
    public static FloatingButtonDialog current;
    public LinearLayout captureButton;

    /**
     * Position and button size are static so they outlive an instance that newInstance replaces;
     * restorePosition relies on this.
     */
    public static float windowX;
    public static float windowY;
    public static int buttonWidth;
    public static int buttonHeight;
    public static Activity activity;

    /**
     * Raw coordinates of the previous touch event, used to compute each move's delta.
     */
    public static float lastRawX;
    public static float lastRawY;
    /**
     * Where the current gesture began; on release this tells a tap from a drag.
     */
    public float touchStartRawX;
    public float touchStartRawY;

    public int screenWidth;
    public int screenHeight;

    public FloatingButtonDialog(Context context) {
        super(context, R.style.plotline_pip_transparent);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // FLAG_NOT_FOCUSABLE keeps key input with the window underneath and lets touches outside
        // the dialog pass through to it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // The cast throws if the context is not an Activity. The activity must be set before
        // initialize, because buildLayout reads the screen size from it.
        activity = (Activity) context;
        initialize();
    }

    public static FloatingButtonDialog newInstance(Context context) {
        if (current != null) {
            // Dismissing the old dialog first keeps two floating buttons from being on screen at
            // once.
            if (current.isShowing()) current.dismiss();
            current = null;
        }

        current = new FloatingButtonDialog(context);
        return current;
    }

    public static boolean hasInstance() {
        return current != null;
    }

    public void centerOnScreen() {
        // offset 250px from the vertical middle of the screen
        windowX = 0f;
        // E.g. a 2000 px screen and a 200 px button give 1800 / 2 - 250 = 650.
        windowY = (screenHeight - buttonHeight) / 2f - 250f;
        setPosition(0, (int) windowY);
    }

    public void restorePosition() {
        // Reapplies the last dragged or centred position held in the static fields.
        setPosition((int) windowX, (int) windowY);
    }

    public final void buildLayout() {
        screenHeight = FlowViewUtils.getScreenHeight(activity);
        screenWidth = FlowViewUtils.getScreenWidth(activity);

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Not cancelable, so the back key does not close the dialog.
        setCancelable(false);
        final View root = inflater.inflate(R.layout.plotline_floating_button_layout, null);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width=WindowManager.LayoutParams.WRAP_CONTENT;
        params.height=WindowManager.LayoutParams.WRAP_CONTENT;

        getWindow().setAttributes(params);

        container = new FrameLayout(getContext());
        FrameLayout.LayoutParams containerParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(containerParams);


        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.NO_GRAVITY;
        getWindow().setAttributes(layoutParams);
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        root.setOnTouchListener(this);

        container.addView(root);

        // Measuring before the dialog is shown gives the content's natural size, which the
        // centring arithmetic needs.
        container.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        buttonHeight = container.getMeasuredHeight();
        buttonWidth = container.getMeasuredWidth();

        setContentView(container);
        // The first placement centres the button vertically, using integer halves.
        setPosition(0, screenHeight / 2 - buttonHeight / 2);
        captureButton = root.findViewById(R.id.plotlinefloatingbutton_capture_button);

        TextView cancelButton = root.findViewById(R.id.plotlinefloatingbutton_cancel_button);
        cancelButton.setPaintFlags(cancelButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling ends the test session, clears the test-user flag and resets event
                // tracking before closing.
                NetworkClient.endTestSession();
                Plotline.getInstance().setIsTestUser(Boolean.FALSE);
                EventTracker.getInstance().reset();
                dismiss();
            }
        });
    }

    @Override
    public <T extends View> T findViewById(int id) {
        // Lookups go through container, which exists only after buildLayout has run.
        return container.findViewById(id);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            lastRawX = motionEvent.getRawX();
            lastRawY = motionEvent.getRawY();

            touchStartRawX = lastRawX;
            touchStartRawY = lastRawY;
            return true;
        } else if(action == MotionEvent.ACTION_MOVE) {
            // Deltas are cut to whole pixels, and lastRaw is stored cut as well, so fractional
            // movement is dropped rather than added up.
            int xDiff = (int) ((int) motionEvent.getRawX() - lastRawX);
            int yDiff = (int) ((int) motionEvent.getRawY() - lastRawY);

            if (Math.abs(xDiff) > 0 || Math.abs(yDiff) > 0) {
                WindowManager.LayoutParams winParams = getWindow().getAttributes();
                // Shifting the window by the same delta keeps the button under the finger.
                winParams.x += xDiff;
                winParams.y += yDiff;

                getWindow().setAttributes(winParams);

                lastRawX = (int) motionEvent.getRawX();
                lastRawY = (int) motionEvent.getRawY();

                // Stored so that restorePosition and later instances reuse where the user left the
                // button.
                windowX = winParams.x;
                windowY = winParams.y;
            }
            return true;
        } else if(action == MotionEvent.ACTION_UP) {
            float up_x = motionEvent.getRawX();
            float up_y = motionEvent.getRawY();
            float x_diff = up_x - touchStartRawX;
            float y_diff = up_y - touchStartRawY;

            // a small movement counts as a tap
            if (Math.abs(x_diff) < 10 && Math.abs(y_diff) < 10) {
                // E.g. a press at (100,100) released at (105,108) moves under 10 px on both axes,
                // so it counts as a click.
                return container.performClick();
            } else {
                return true;
            }
        }
        // Other actions, such as a cancel, go to the dialog's own touch handling.
        return super.onTouchEvent(motionEvent);
    }

    public final void initialize() {
        buildLayout();
    }

    public void setPosition(int x, int y) {
        WindowManager.LayoutParams win = getWindow().getAttributes();
        win.x = x;
        win.y = y;
        getWindow().setAttributes(win);
    }
}
