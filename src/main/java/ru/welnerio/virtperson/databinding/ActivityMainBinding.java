/*
 * Builds typed references to the main screen's views: inflate loads the layout, finds the app bar
 * and navigation view by id and passes them to the private constructor, so every instance comes
 * from inflate.
 */
package ru.welnerio.virtperson.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import ru.welnerio.virtperson.R;

/** View binding for activity_main.xml, as Android's build would generate it (only what MainActivity uses). */
public final class ActivityMainBinding {

    @NonNull
    private final DrawerLayout rootView;

    @NonNull
    public final AppBarMainBinding appBarMain;

    @NonNull
    public final DrawerLayout drawerLayout;

    @NonNull
    public final NavigationView navView;

    private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull AppBarMainBinding appBarMain,
                                @NonNull NavigationView navView) {
        this.rootView = rootView;
        this.appBarMain = appBarMain;
        // The layout's root is itself the drawer, so drawerLayout and getRoot return the same
        // view.
        this.drawerLayout = rootView;
        this.navView = navView;
    }

    @NonNull
    public DrawerLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the root gets no layout parameters and is not attached; the caller
        // must set it as content.
        DrawerLayout root = (DrawerLayout) inflater.inflate(R.layout.activity_main, null, false);
        View appBarMain = root.findViewById(R.id.app_bar_main);
        return new ActivityMainBinding(root, AppBarMainBinding.bind(appBarMain),
                root.findViewById(R.id.nav_view));
    }
}
