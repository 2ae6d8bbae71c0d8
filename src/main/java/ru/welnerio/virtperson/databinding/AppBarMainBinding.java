package ru.welnerio.virtperson.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import ru.welnerio.virtperson.R;

/** View binding for app_bar_main.xml, as Android's build would generate it (only what MainActivity uses). */
public final class AppBarMainBinding {

    @NonNull
    public final Toolbar toolbar;

    private AppBarMainBinding(@NonNull Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    @NonNull
    public static AppBarMainBinding bind(@NonNull View rootView) {
        return new AppBarMainBinding(rootView.findViewById(R.id.toolbar));
    }
}
