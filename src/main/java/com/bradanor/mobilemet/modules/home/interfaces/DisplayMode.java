package com.bradanor.mobilemet.modules.home.interfaces;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.home.models.NavItemAdapter;

/** How the main screen shows its pages on one kind of device (phone or tablet). */
public interface DisplayMode {
    void init(AppCompatActivity activity);
    /**
     * The fragment class that shows a page of the given type on this kind of device.
     */
    Class<? extends Fragment> getDisplayClass(TabController.TabType type, Context context);
    TabIntentFactory getIntentFactory(TabController.TabType type);
    NavItemAdapter<?> initNavItemAdapter(AppCompatActivity activity);
    void showWebPage(AppCompatActivity activity, String url, String title, boolean adjustHeight);
    int getMenuID();
}
