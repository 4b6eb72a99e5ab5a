package com.pelmetia.mobile.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.melletix.pelmetia.k9.R;

/**
 * Extends {@link ViewAnimator} sub-class which allows previews to choose which view to show by default in xml.
 * This will help to make Ide screen view properly without populating all views.
 */

public class ToolableViewAnimator extends ViewAnimator {

    /**
     * Number of leading children dropped in the layout editor; the default of -1 drops none.
     */
    private int editModeSkipCount = -1;

    public ToolableViewAnimator(Context context) {
        super(context);
    }

    public ToolableViewAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only the layout editor reads the skip count. At runtime every child is added.
        if (isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.ToolableViewAnimator);

            editModeSkipCount = a.getInt(R.styleable.ToolableViewAnimator_toolableSkipChildren, -1);

            a.recycle();
        }
    }

    public ToolableViewAnimator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        if (isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.ToolableViewAnimator, defStyle, 0);

            editModeSkipCount = a.getInt(R.styleable.ToolableViewAnimator_toolableSkipChildren, -1);

            a.recycle();
        }
    }

    /**
     * In edit mode with a count of 2, the first two children are skipped and the third becomes
     * child 0, so it is the one shown.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Show only a particular child in edit mode
        if (!isInEditMode() || editModeSkipCount-- <= 0) {
            super.addView(child, index, params);
        }
    }

    /**
     * A repeated request for the current index does nothing, so the in and out animations are not
     * restarted.
     */
    @Override
    public void setDisplayedChild(int whichChild) {
        // Skip this call if the same child is already displayed.
        if (whichChild != getDisplayedChild()) {
            super.setDisplayedChild(whichChild);
        }
    }

    /**
     * Similar to {@link #setDisplayedChild(int)} but uses view IDs.
     */
    public void setDisplayedChildId(int viewId) {
        // Requires at least one child, since the current ID is read from the displayed child.
        // Throws IllegalArgumentException when no child has the ID.
        if (getDisplayedChildId() != viewId) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; ++i) {
                if (getChildAt(i).getId() == viewId) {
                    setDisplayedChild(i);
                    return;
                }
            }
            Resources res = getResources();
            // viewId must be a resource ID for this lookup. Otherwise it throws
            // Resources.NotFoundException instead.
            String viewName = res.getResourceEntryName(viewId);

            throw new IllegalArgumentException("No view with ID " + viewName);
        }
    }

    public int getDisplayedChildId() {
        return getChildAt(getDisplayedChild()).getId();
    }
}
