/*
 * Top-level fragment that hosts the navigation drawer, a title area and the container in which
 * child screens are shown. When ShiftsApi reports availability, onCreateView replaces the
 * title-bar fragment with a ScreenHeader placed above the content. From then on, whether _header
 * is null decides which of the two modes each apply* callback updates. onStart registers this
 * fragment as the host with the app's MainNavigationController and builds the drawer menu. onStop
 * disposes of that menu and resets the controller's manager. Static helpers read manifest
 * meta-data to decide the portal path and whether the portal is available.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import rf.taxisoft.driver.android_base.FixedFragment;
import rf.taxisoft.driver.android_base.IBackHandler;
import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.MainNavigationController;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;

public class MainView extends FixedFragment implements IBackHandler, MainNavigationController.IHost {
    private DrawerLayout _drawerLayout;
    private FrameLayout _drawerList;
    private FrameLayout _title;
    private RelativeLayout _content;
    private TitleBarView _titleBar;
    private DrawerMenu _drawerAdapter;
    private ScreenHeader _header;
    private CharSequence _hostTitle;

    private ITask<Object> _viewUpdatesHandler;

    /**
     * In header mode, refreshes the header each time a child screen implementing INavigationItem
     * starts. This keeps the title and actions in step with the visible screen.
     */
    private final FragmentManager.FragmentLifecycleCallbacks _screens = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentStarted(FragmentManager fm, Fragment f) {
            if (f instanceof INavigationItem)
                TaxiSoftApp.getApp(MainView.this).getMainNavigationController().refreshHeader(f);
        }
    };

    /**
     * Returns the manifest meta-data string named metaDataField when it is present and non-empty,
     * and suffix otherwise. A missing bundle, a missing key, an empty value or a failed package
     * lookup all yield suffix.
     */
    public static String getPortalPath(TaxiSoftApp app, String metaDataField, String suffix) {
        String answer = null;
        try {
            ApplicationInfo ai = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null)
                answer = bundle.getString(metaDataField);
            if (answer != null && answer.length() > 0)
                return answer;
        } catch (PackageManager.NameNotFoundException e) {
            return suffix;
        }
        return suffix;
    }

    /**
     * The portal counts as available when the manifest boolean "PortalForceVisible" is true or the
     * company settings hold a drivers-portal URL. If the package info cannot be read, only the
     * settings are checked.
     */
    public static boolean isPortalAvailable(TaxiSoftApp app) {
        try {
            ApplicationInfo ai = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            boolean forceVisible = false;
            if (bundle != null)
                forceVisible = bundle.getBoolean("PortalForceVisible", false);
            boolean urlAvail = app.getCompanySettings().hasValue() && app.getCompanySettings().getValue().hasDriversPortalUrl();
            return forceVisible || urlAvail;
        } catch (PackageManager.NameNotFoundException e) {
            return app.getCompanySettings().hasValue() && app.getCompanySettings().getValue().hasDriversPortalUrl();
        }
    }

    /* Lifecycle */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.frg_main, null);
        _drawerLayout = contentView.findViewById(R.id.frg_main_drawer);
        _drawerList = contentView.findViewById(R.id.frg_main_left_drawer);
        // A background is set on the drawer only when the theme is not dark.
        if (!Ui.DARK)
            _drawerList.setBackgroundColor(Ui.BG);

        _title = contentView.findViewById(R.id.frg_main_title);
        _content = contentView.findViewById(R.id.content);
        if (ShiftsApi.isAvailable(getContext()))
            installHeader(contentView);
        return contentView;
    }

    /**
     * Hides the title frame and drops the drawer's BELOW rule so the drawer takes the space the
     * title used. It then moves the content container into a vertical wrapper under the new
     * header.
     */
    private void installHeader(View contentView) {
        final TaxiSoftApp app = TaxiSoftApp.getApp(this);
        _title.setVisibility(View.GONE);
        ((RelativeLayout.LayoutParams)_drawerLayout.getLayoutParams()).removeRule(RelativeLayout.BELOW);
        View controlView = contentView.findViewById(R.id.frg_main_content);
        int controlIndex = _drawerLayout.indexOfChild(controlView);
        ViewGroup.LayoutParams controlParams = controlView.getLayoutParams();
        _drawerLayout.removeView(controlView);

        LinearLayout contentWrapper = new LinearLayout(getContext());
        contentWrapper.setOrientation(LinearLayout.VERTICAL);
        _header = new ScreenHeader(getContext(), app, this::showOrHideDrawer, () -> app.getMainNavigationController().handleBack());
        contentWrapper.addView(_header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the content all the height left below the wrap_content
        // header.
        contentWrapper.addView(controlView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Re-adding at the old index with the old params keeps the wrapper in the same position
        // within the DrawerLayout that the content view held.
        _drawerLayout.addView(contentWrapper, controlIndex, controlParams);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // When the core is not connected, nothing is registered or built. The null checks in
        // onStop make that case harmless.
        if (TaxiSoftApp.getApp(this).getCoreState() == TaxiSoftApp.CORE_STATE_NOT_CONNECTED)
            return;

        if (_header == null)
            setTitle();
        else {
            // Registered non-recursively, so only fragments directly in the child manager trigger
            // header refreshes. It is unregistered in onStop.
            getChildFragmentManager().registerFragmentLifecycleCallbacks(_screens, false);
            _header.start();
        }
        TaxiSoftApp.getApp(this).workerServices().refresh(true);
        // A new drawer menu is built on every start and disposed of in onStop.
        _drawerAdapter = new DrawerMenu(getActivity(), TaxiSoftApp.getApp(this), _drawerLayout, _drawerList);
        TaxiSoftApp.getApp(this).getMainNavigationController().assign(getChildFragmentManager(), R.id.frg_main_content, this);
    }

    @Override
    public boolean handleBack() {
        // Always reports the back press as handled. In header mode an open drawer is closed first;
        // otherwise the navigation controller decides what back does.
        if (_header != null && _drawerLayout.isDrawerOpen(Gravity.START)) {
            _drawerLayout.closeDrawer(Gravity.START);
            return true;
        } else
            TaxiSoftApp.getApp(this).getMainNavigationController().handleBack();
        return true;
    }

    private void setTitle() {
        FragmentTransaction tr;
        FixedFragment title = (FixedFragment) getChildFragmentManager().findFragmentById(R.id.frg_main_title);
        // Reuses a TitleBarView that the child fragment manager already holds, for example one
        // restored with state, instead of adding a second one.
        if (title == null || !(title instanceof TitleBarView)) {
            tr = getChildFragmentManager().beginTransaction();
            _titleBar = new TitleBarView();
            tr.replace(R.id.frg_main_title, _titleBar);
            tr.commit();
        } else
            _titleBar = (TitleBarView) title;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_header != null) {
            _header.stop();
            getChildFragmentManager().unregisterFragmentLifecycleCallbacks(_screens);
        }
        if (_drawerAdapter != null) {
            _drawerAdapter.dispose();
            _drawerAdapter = null;
        }
        TaxiSoftApp.getApp(this).getMainNavigationController().resetManager(getChildFragmentManager());

        if (_viewUpdatesHandler != null) {
            _viewUpdatesHandler.cancel();
            _viewUpdatesHandler = null;
        }
    }

    public void showOrHideDrawer() {
        // Has no effect while applyNavigationDisabled has turned the drawer off.
        if (!_drawerLayout.isEnabled())
            return;
        if (_drawerLayout.isDrawerOpen(Gravity.START))
            _drawerLayout.closeDrawer(Gravity.START);
        else
            _drawerLayout.openDrawer(Gravity.START);
    }

    @Override
    public void applyFullscreen(boolean fullscreen) {
        if (_header != null)
            _header.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        else
            _title.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
    }

    @Override
    public void applyTitle(String title) {
        applyTitle((CharSequence)title);
    }

    @Override
    public void applyTitle(CharSequence title) {
        if (_header != null) {
            // Kept as the fallback title for screens whose headerTitle() returns null. A null
            // title clears the fallback but leaves the shown header text as it is.
            _hostTitle = title;
            if (title != null)
                _header.title(title);
        } else {
            if (_titleBar != null)
                _titleBar.setTitle(title);
        }
    }

    @Override
    public void applyHeader(INavigationItem screen, boolean isBackAvailable) {
        if (_header == null)
            return;
        CharSequence title = screen.headerTitle();
        _header.bind(isBackAvailable, title == null ? _hostTitle : title, screen.headerAction());
        WorkChip.refresh(TaxiSoftApp.getApp(this));
    }

    @Override
    public void applyTitleView(View titleView) {
        // Whatever title view was there before is removed, so passing null simply clears the area.
        _content.removeAllViews();
        if (titleView != null)
            _content.addView(titleView);
    }

    @Override
    public void applyNavigationDisabled(boolean isDisabled) {
        // Disables the drawer for showOrHideDrawer() and also locks it closed, so it cannot be
        // swiped open either.
        _drawerLayout.setEnabled(!isDisabled);
        _drawerLayout.setDrawerLockMode(isDisabled ?
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }
}
