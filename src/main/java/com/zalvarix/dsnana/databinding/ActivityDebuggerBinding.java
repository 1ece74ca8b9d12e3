/*
 * Wraps the debugger screen's layout in typed fields. inflate builds the view tree from the layout
 * resource, optionally adds it to a parent, then passes it to bind. bind looks up the pager, tab
 * strip and toolbar by ID and stores them together with the root. An instance only comes from
 * bind, because the private constructor is called nowhere else.
 */
package com.zalvarix.dsnana.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.zalvarix.dsnana.R;

public final class ActivityDebuggerBinding implements ViewBinding {
    /**
     * Returned by getRoot. This and the three view fields are never null, because bind throws
     * before construction if any lookup fails.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ViewPager2 debugPager;

    @NonNull
    public final TabLayout debugTabs;

    @NonNull
    public final MaterialToolbar debugToolbar;

    private ActivityDebuggerBinding(
            @NonNull LinearLayout rootView,
            @NonNull ViewPager2 debugPager,
            @NonNull TabLayout debugTabs,
            @NonNull MaterialToolbar debugToolbar
    ) {
        this.rootView = rootView;
        this.debugPager = debugPager;
        this.debugTabs = debugTabs;
        this.debugToolbar = debugToolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityDebuggerBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the layout root's own layout parameters are not resolved against any
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityDebuggerBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflating unattached and then calling addView lets the parent supply layout parameters
        // while the binding keeps the inflated root. If attachToParent is true, parent must be
        // non-null, or addView throws.
        View root = inflater.inflate(R.layout.activity_debugger, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    @NonNull
    public static ActivityDebuggerBinding bind(@NonNull View rootView) {
        // The resource name is resolved only on failure. Because the checks run in order, the
        // first missing view is the one named in the exception.
        int id = R.id.debugPager;
        ViewPager2 debugPager = ViewBindings.findChildViewById(rootView, id);
        if (debugPager == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        id = R.id.debugTabs;
        TabLayout debugTabs = ViewBindings.findChildViewById(rootView, id);
        if (debugTabs == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        id = R.id.debugToolbar;
        MaterialToolbar debugToolbar = ViewBindings.findChildViewById(rootView, id);
        if (debugToolbar == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // The cast requires the layout's root to be a LinearLayout, otherwise ClassCastException
        // is thrown.
        return new ActivityDebuggerBinding((LinearLayout) rootView, debugPager, debugTabs,
                debugToolbar);
    }
}
