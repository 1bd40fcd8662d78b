package com.bradanor.mobilemet.modules.home.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bradanor.mobilemet.BuildConfig;
import com.bradanor.mobilemet.Controllers.AnalyticsManager;
import com.bradanor.mobilemet.Controllers.VersionManager;
import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.fragments.PdfViewFragment;
import com.bradanor.mobilemet.models.MenuItemAction;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.modules.home.fragments.NavigationSidebar;
import com.bradanor.mobilemet.modules.home.interfaces.DisplayMode;
import com.bradanor.mobilemet.modules.home.interfaces.NavTab;
import com.bradanor.mobilemet.modules.home.interfaces.TabIntentFactory;
import com.bradanor.mobilemet.modules.home.models.NavItemAdapter;
import com.bradanor.mobilemet.modules.home.models.PhoneDisplayMode;
import com.bradanor.mobilemet.modules.home.models.TabletDisplayMode;

/**
 * The main screen: the page shown and the page menu (NavigationSidebar), both set up by the
 * display mode of the device. While it lives it takes the TabController's tab and popup requests,
 * and it opens the pages that tiles and news pages ask for (Util.PageRequestHandler).
 */
public class MobileMetActivity extends AppCompatActivity implements NavItemAdapter.NavItemAdapterDelegate, Util.PageRequestHandler {

    private DisplayMode displayMode;
    private NavItemAdapter<?> adapter;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private boolean pageShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen);

        displayMode = getResources().getBoolean(R.bool.tablet_mode) ? new TabletDisplayMode() : new PhoneDisplayMode();
        displayMode.init(this);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.openMenu, R.string.closeMenu);
        drawerLayout.addDrawerListener(drawerToggle);

        adapter = displayMode.initNavItemAdapter(this);
        adapter.delegate = this;
        NavigationSidebar sidebar = (NavigationSidebar) getSupportFragmentManager().findFragmentById(R.id.navigation_sidebar);
        sidebar.setNavItemAdapter(adapter);

        SybeMexApplication app = SybeMexApplication.getInstance();
        app.getProgressBarManager().setActivity(this);

        // A recreated screen gets its page back from the fragment manager.
        if (savedInstanceState == null) {
            handleTabIntent(getIntent());
            if (!pageShown && adapter.getCount() > 0) {
                adapter.onPageSelected(0);
            }
        }
        // From here on the tab host runs: requests (and one left pending) reach the adapter.
        app.tabController.setOnTabRequestHandler(adapter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleTabIntent(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        SybeMexApplication app = SybeMexApplication.getInstance();
        app.tabController.setOnTabRequestHandler(null);
        app.getProgressBarManager().setActivity(null);
        super.onDestroy();
    }

    /**
     * Opens the tab that a launch names (a push, the widget or a shortcut, through the landing
     * page). A push numbers its tab switches; an intent whose number was applied already (the
     * same intent delivered again, as from the recent apps) does not switch again.
     */
    private void handleTabIntent(Intent intent) {
        String tabName = intent.getStringExtra("tab");
        if (tabName == null) {
            return;
        }
        TabController.TabType tab;
        try {
            tab = TabController.TabType.valueOf(tabName);
        } catch (IllegalArgumentException e) {
            return;
        }
        int tabSwitchCookie = intent.getIntExtra("tabSwitchCookie", 0);
        if (tabSwitchCookie != 0) {
            SharedPreferences settings = getSharedPreferences("AlertConfiguration", Context.MODE_PRIVATE);
            if (settings.getInt("lastTabSwitchCookie", 0) == tabSwitchCookie) {
                return;
            }
            settings.edit().putInt("lastTabSwitchCookie", tabSwitchCookie).apply();
        }
        // The intent carries the request the landing page may also have left pending.
        SybeMexApplication.getInstance().tabController.clearRequestedTab();
        adapter.onTabRequested(tab.getPageType());

        String dataURL = intent.getStringExtra("dataURL");
        if (intent.getBooleanExtra("deepLink", false) && dataURL != null && !dataURL.isEmpty()) {
            displayMode.showWebPage(this, dataURL, getTitle().toString(), false);
        }
    }

    /** Places a page fragment in the page container; page requests can be gone back from. */
    private boolean showFragment(Class<? extends Fragment> pageClass, Bundle args, String title, boolean addToBackStack) {
        if (pageClass == null) {
            return false;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.getFragmentFactory().instantiate(getClassLoader(), pageClass.getName());
        fragment.setArguments(args);
        // Requests can arrive while the screen is stopped (a tab requested through the landing
        // page), after its state was saved.
        FragmentTransaction transaction = fragmentManager.beginTransaction().replace(R.id.page_container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        } else if (!fragmentManager.isStateSaved()) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        transaction.commitAllowingStateLoss();
        setTitle(title);
        pageShown = true;
        return true;
    }

    // NavItemAdapterDelegate

    @Override
    public void showPage(int position, NavTab page) {
        TabIntentFactory intentFactory = displayMode.getIntentFactory(page.getType());
        if (intentFactory != null) {
            startActivity(intentFactory.provideIntent(this, (PageModel) page));
            return;
        }
        Bundle args = new Bundle();
        args.putInt("page_id", position);
        showFragment(displayMode.getDisplayClass(page.getType(), this), args, page.getMenuTitle(), false);
    }

    @Override
    public void hideMenu() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public void showAlertDataFailedDialog() {
        Util.createMessageDialog(this, R.string.app_name, R.string.alertDataFailed).show();
    }

    @Override
    public void showUploadFailedDialog() {
        Util.createMessageDialog(this, R.string.app_name, R.string.uploadFailed).show();
    }

    // Util.PageRequestHandler

    @Override
    public void showArticlePage(Bundle state, String pageTitle) {
        showFragment(displayMode.getDisplayClass(TabController.TabType.RSSARTICLES_DISPLAY, this), state, pageTitle, true);
    }

    @Override
    public void showCategoriesPage(Bundle state, String pageTitle) {
        showFragment(displayMode.getDisplayClass(TabController.TabType.RSSARTICLES, this), state, pageTitle, true);
    }

    @Override
    public void showTwitterPage(Bundle state, String pageTitle) {
        showFragment(displayMode.getDisplayClass(TabController.TabType.TWITTER, this), state, pageTitle, true);
    }

    @Override
    public void showWebPage(Bundle state, String pageTitle) {
        displayMode.showWebPage(this, state.getString("url"), pageTitle, false);
    }

    @Override
    public void showPDFPage(Bundle state, String pageTitle) {
        showFragment(PdfViewFragment.class, state, pageTitle, true);
    }

    // Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(displayMode.getMenuID(), menu);
        SubMenu about = menu.findItem(R.id.menu_about).getSubMenu();
        for (final MenuItemAction action : Util.parseAboutMenuItems(getResources())) {
            MenuItem row = about.add(action.title).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    runAboutAction(action, item);
                    return true;
                }
            });
            if ("analytics".equals(action.action)) {
                row.setCheckable(true).setChecked(!getSharedPreferences(SybeMexApplication.SETTINGS_SP, Context.MODE_PRIVATE).getBoolean(AnalyticsManager.OptOutOfAnalytics, false));
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();
        if (id == R.id.menu_share_app) {
            Util.shareApp(this);
            return true;
        } else if (id == R.id.menu_email_support) {
            Util.emailSupport(this, false, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** An about entry: "web" shows its URL, "version" the app's version, "analytics" (checked while allowed) toggles analytics. */
    private void runAboutAction(MenuItemAction action, MenuItem item) {
        if ("web".equals(action.action)) {
            displayMode.showWebPage(this, action.data, action.title, false);
        } else if ("version".equals(action.action)) {
            new AlertDialog.Builder(this)
                    .setTitle(action.title)
                    .setMessage(getString(R.string.versionText, getString(R.string.app_name), BuildConfig.VERSION_NAME, VersionManager.version.toString()))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else if ("analytics".equals(action.action)) {
            item.setChecked(!item.isChecked());
            AnalyticsManager.getInstance().toggleAnalyticAllowance(item.isChecked());
        }
    }
}
