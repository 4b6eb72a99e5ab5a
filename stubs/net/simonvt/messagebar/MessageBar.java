/*
 * Small stand-in for the unserved MessageBar library: a bar at the bottom of an activity's content
 * showing a message and an action button (text and optional icon). Clicking the action hides the
 * bar and hands the token given to show() to the click listener; without a click the bar hides
 * itself after a few seconds. A new show() replaces the message on screen.
 */
package net.simonvt.messagebar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MessageBar {

    /** Receives the token of the message whose action was clicked. */
    public interface OnMessageClickListener {
        void onMessageClick(Parcelable token);
    }

    private static final long HIDE_DELAY_MS = 5000;

    private final Activity activity;
    private LinearLayout container;
    private TextView messageView;
    private Button actionButton;
    private OnMessageClickListener listener;
    private Parcelable token;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public MessageBar(Activity activity) {
        this.activity = activity;
    }

    public void setOnClickListener(OnMessageClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows [message] with an action button labelled [actionMessage] (icon [actionIcon] unless 0);
     * a click on the action hands [token] to the listener.
     */
    public void show(String message, String actionMessage, int actionIcon, Parcelable token) {
        // The library queues a message given while another is showing, but here the new one
        // replaces it at once.
        ensureView();
        this.token = token;
        messageView.setText(message);
        if (actionMessage != null) {
            actionButton.setText(actionMessage);
            actionButton.setCompoundDrawablesWithIntrinsicBounds(actionIcon, 0, 0, 0);
            actionButton.setVisibility(View.VISIBLE);
        } else {
            actionButton.setVisibility(View.GONE);
        }
        container.bringToFront();
        // The bar appears and disappears at once, without the library's fade animations.
        container.setVisibility(View.VISIBLE);
        container.removeCallbacks(hideRunnable);
        container.postDelayed(hideRunnable, HIDE_DELAY_MS);
    }

    private void hide() {
        if (container != null) {
            container.removeCallbacks(hideRunnable);
            container.setVisibility(View.GONE);
        }
    }

    private void ensureView() {
        if (container != null) {
            return;
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        int padding = dp(12);

        container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setBackgroundColor(0xF0323232);
        container.setPadding(padding, padding / 2, padding / 2, padding / 2);
        container.setClickable(true);

        messageView = new TextView(activity);
        messageView.setTextColor(Color.WHITE);
        container.addView(messageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        actionButton = new Button(activity);
        actionButton.setTextColor(Color.WHITE);
        actionButton.setBackgroundColor(Color.TRANSPARENT);
        actionButton.setCompoundDrawablePadding(dp(6));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Parcelable clicked = token;
                hide();
                if (listener != null) {
                    listener.onMessageClick(clicked);
                }
            }
        });
        container.addView(actionButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        container.setVisibility(View.GONE);
        content.addView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }
}
