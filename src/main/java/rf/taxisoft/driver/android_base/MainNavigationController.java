/*
 * Keeps the driver app's screens as a stack of fragment classes and makes one FragmentManager
 * container match it, with one fragment per class tagged by its canonical name. The show methods
 * pick a screen class, often by whether ShiftsApi reports the newer interface, and push it through
 * navigateTo. Removals are queued in _needRemove, and applyState commits them, detaches the
 * fragment in the frame and attaches or creates the one for the top class. Until assign supplies a
 * manager, frame id and host, only the stacks change, and the next applyState catches up. Title,
 * fullscreen and header requests are accepted only from the fragment whose class is on top, and
 * handleBack lets that fragment act first before popping the stack.
 */
package rf.taxisoft.driver.android_base;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Stack;

import org.json.JSONObject;

import rf.taxisoft.driver.android_base.chats.Chats;
import rf.taxisoft.driver.android_base.chats.ChatsView;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.OrderState;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.order.OrderOfferView;
import rf.taxisoft.driver.android_base.order.OrderView;
import rf.taxisoft.driver.android_base.order.Preorder;
import rf.taxisoft.driver.android_base.shifts.ShiftsApi;
import rf.taxisoft.driver.android_base.shifts.WorkerCapabilities;
import rf.taxisoft.driver.android_base.utils.ChatConfig;
import rf.taxisoft.driver.android_base.views.AddressBookView;
import rf.taxisoft.driver.android_base.views.ChangeAddressTrip;
import rf.taxisoft.driver.android_base.views.CurrentOrderView;
import rf.taxisoft.driver.android_base.views.DoctorJourneyView;
import rf.taxisoft.driver.android_base.views.DriversPortalView;
import rf.taxisoft.driver.android_base.views.EpisodesView;
import rf.taxisoft.driver.android_base.views.FinanceAccountForm;
import rf.taxisoft.driver.android_base.views.FinanceAccountView;
import rf.taxisoft.driver.android_base.views.FinanceAccountsView;
import rf.taxisoft.driver.android_base.views.FinanceLinks;
import rf.taxisoft.driver.android_base.views.FinanceOperationView;
import rf.taxisoft.driver.android_base.views.FinanceView;
import rf.taxisoft.driver.android_base.views.FinanceWithdrawView;
import rf.taxisoft.driver.android_base.views.FinishOrderView;
import rf.taxisoft.driver.android_base.views.HomeMap4;
import rf.taxisoft.driver.android_base.views.LkView2;
import rf.taxisoft.driver.android_base.views.MainView;
import rf.taxisoft.driver.android_base.views.MapProviderView;
import rf.taxisoft.driver.android_base.views.MessageSoundView;
import rf.taxisoft.driver.android_base.views.MessagesView;
import rf.taxisoft.driver.android_base.views.NavigatorView;
import rf.taxisoft.driver.android_base.views.NavigatorVoiceView;
import rf.taxisoft.driver.android_base.views.NewOrder;
import rf.taxisoft.driver.android_base.views.OrderMarkupsView;
import rf.taxisoft.driver.android_base.views.OrderSoundView;
import rf.taxisoft.driver.android_base.views.Orders2;
import rf.taxisoft.driver.android_base.views.PersonalDetailsView;
import rf.taxisoft.driver.android_base.views.PrivacyView;
import rf.taxisoft.driver.android_base.views.ProfileView;
import rf.taxisoft.driver.android_base.views.PromotionsView;
import rf.taxisoft.driver.android_base.views.SelectCar;
import rf.taxisoft.driver.android_base.views.SettingsView;
import rf.taxisoft.driver.android_base.views.ShareAppView;
import rf.taxisoft.driver.android_base.views.ShiftsView;
import rf.taxisoft.driver.android_base.views.SupportView;
import rf.taxisoft.driver.android_base.views.TripHistory;
import rf.taxisoft.driver.android_base.views.TripsView;
import rf.taxisoft.driver.android_base.views.VehiclesView;

public class MainNavigationController {

    /**
     * Activity-side callbacks that draw the top bar, header and fullscreen state; set by assign
     * and kept across resetManager.
     */
    public interface IHost {
        void applyFullscreen(boolean fullscreen);
        void applyTitle(String title);
        void applyTitle(CharSequence title);
        void applyTitleView(View view);
        void applyHeader(INavigationItem item, boolean nested);
        void applyNavigationDisabled(boolean disabled);
    }

    private final TaxiSoftApp _app;

    // Экраны основного меню.
    // В новом интерфейсе "Назад" с этих экранов возвращает сразу на карту.
    private final static Class<?>[] MENU_SCREENS = new Class[] {
            TripsView.class,
            ShiftsView.class,
            EpisodesView.class,
            SettingsView.class,
            DriversPortalView.class,
            ChatsView.class
    };

    // Экраны карты и заказа.
    // Вместе с экранами меню не считаются вложенными.
    private final static Class<?>[] MAP_SCREENS = new Class[] {
            HomeMap4.class,
            OrderView.class,
            OrderOfferView.class,
            CurrentOrderView.class,
            FinishOrderView.class,
            NewOrder.class
    };

    private FragmentManager _fragmentManager;
    private int _frameId;
    private IHost _host;
    /**
     * Screen classes in display order with the shown one on top; navigateTo removes a class before
     * pushing it, so each class appears at most once.
     */
    private Stack<Class<?>> _backStack = new Stack<>();
    /**
     * Classes whose fragments are to be removed at the next applyState; entries pile up while no
     * manager is assigned and are drained in one batch.
     */
    private Stack<Class<?>> _needRemove = new Stack<>();
    /** Fragments whose removal is committed; the transaction may not have run yet. */
    private final java.util.Set<Fragment> _removing = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
    /**
     * Kept here so applyState can switch fullscreen off on a screen change and isFullscreen can
     * answer without asking the host.
     */
    private boolean _isFullscreen = false;

    private static final Logger logger = Logger.getForCurrentClass();

    /**
     * No manager exists yet, so showHomeMap only pushes HomeMap4 and returns null; its fragment is
     * created once assign runs applyState.
     */
    public MainNavigationController(TaxiSoftApp app) {
        _app = app;

        // Главный экран
        showHomeMap();
    }

    //region ContentHost

    public boolean isOwner(Object sender) {
        // Only a sender whose exact class is on top of the stack counts as owner; a screen lower
        // in the stack, or a subclass instance, is refused and cannot change the shared title bar.
        if (null == sender)
            return false;
        return sender.getClass() == _backStack.peek();
    }

    public void setFullscreen(Object sender, boolean aspectFit) {
        if (!isOwner(sender))
            return;

        setFullscreen(aspectFit);
    }

    /**
     * Public and unchecked; applyState also uses it to drop fullscreen on a screen change, and the
     * flag is stored even while no host is attached.
     */
    public void setFullscreen(boolean aspectFill) {
        _isFullscreen = aspectFill;
        applyFullscreen();
    }

    public boolean isFullscreen() {
        return _isFullscreen;
    }

    public void setTitle(Object sender, String title) {
        if (!isOwner(sender))
            return;

        setTitle(title);
    }

    public void setTitle(Object sender, CharSequence title) {
        if (!isOwner(sender))
            return;

        setTitle(title);
    }

    /**
     * Null is passed through to the host; applyState casts null to String to pick this overload
     * and clear the title.
     */
    private void setTitle(String title) {
        if (_host != null)
            _host.applyTitle(title);
    }

    private void setTitle(CharSequence title) {
        if (_host != null)
            _host.applyTitle(title);
    }

    public void setTitleView(Object sender, View title) {
        if (!isOwner(sender))
            return;

        setTitleView(title);
    }

    //endregion

    private void setTitleView(View view) {
        if (_host != null)
            _host.applyTitleView(view);
    }

    public void refreshHeader(Object sender) {
        if (!isOwner(sender))
            return;

        // The header is drawn as nested when the class is outside both screen lists or the item
        // asks for it; a sender that is not an INavigationItem is ignored.
        if (_host != null && sender instanceof INavigationItem) {
            INavigationItem item = (INavigationItem) sender;
            _host.applyHeader(item, isNested(sender.getClass()) || item.headerNested());
        }
    }

    private static boolean in(Class<?>[] array, Class<?> value) {
        for (Class<?> k : array) {
            if (k == value)
                return true;
        }
        return false;
    }

    /**
     * Any class outside MENU_SCREENS and MAP_SCREENS counts as nested, e.g. NavigatorView or
     * FinanceAccountView, while TripsView and HomeMap4 do not.
     */
    public boolean isNested(Class<?> value) {
        return !(in(MENU_SCREENS, value) || in(MAP_SCREENS, value));
    }

    /**
     * applyState calls this with false whenever it resets the header, so a screen that disabled
     * navigation has to disable it again after it is shown.
     */
    public void disableNavigation(boolean disable) {
        _host.applyNavigationDisabled(disable);
    }

    //region lifecycle

    public void assign(FragmentManager fragmentManager, int frameId, IHost host) {
        // Attaching runs applyState, which commits removals queued while detached and shows the
        // top screen, creating its fragment if none carries its tag.
        _fragmentManager = fragmentManager;
        _frameId = frameId;
        _host = host;

        applyState();
    }

    /**
     * Clears only the manager and frame; the host and both stacks stay, so the next assign shows
     * the same screen again.
     */
    public void resetManager() {
        _fragmentManager = null;
        _frameId = -1;
    }

    public void resetManager(FragmentManager sender) {
        // Compared by identity; a call with a manager other than the current one leaves the
        // current assignment untouched.
        if (_fragmentManager == sender)
            resetManager();
    }

    public void resetState() {
        // Every class is queued for removal, so the emptied stack receives only HomeMap4, and the
        // applyState inside showHomeMap removes all old fragments and, through _removing, builds a
        // new map fragment.
        while (!_backStack.isEmpty())
            removeWithoutApply(_backStack.peek());

        showHomeMap();
    }

    //endregion

    public boolean handleBack() {
        // Returns false only when there is nothing on the stack or no manager, leaving the press
        // to the caller; every other path consumes it.
        if (_backStack.isEmpty())
            return false;

        if (_fragmentManager == null)
            return false;

        Class<?> cls = _backStack.peek();
        Fragment frag = _fragmentManager.findFragmentByTag(cls.getCanonicalName());

        // The top fragment acts first, and returning true from its handleBack leaves the stack
        // unchanged.
        if (frag instanceof INavigationItem) {
            INavigationItem item = (INavigationItem) frag;
            if (item != null && item.handleBack())
                return true;
        }

        // With a single screen left the press is swallowed, so back never empties the stack.
        if (_backStack.size() < 2)
            return true;

        // Example: with HomeMap4, SettingsView, TripsView and TripsView on top, the loop pops
        // TripsView and SettingsView and stops at HomeMap4; it also stops once only one entry
        // remains.
        if (newOrderScreens() && in(MENU_SCREENS, cls)) {
            // В новом интерфейсе с экранов меню -
            // принудительное возвращение на карту.
            while (_backStack.size() > 1 && !in(MAP_SCREENS, _backStack.peek()))
                _needRemove.push(_backStack.pop());

            applyState();
        } else {
            // Стандартная логика обработки события "Back".
            cls = _backStack.pop();
            _needRemove.push(cls);

            applyState();
        }

        return true;
    }

    //region navigate

    private boolean newOrderScreens() {
        // Chooses the newer order screens and the menu back rule; false when no app is set.
        return _app != null && ShiftsApi.isAvailable(_app);
    }

    /**
     * The offer goes to OrderOfferView in the newer interface and to NewOrder otherwise; when
     * navigateTo returns null, as it does without a manager, the order is not handed over.
     */
    public void showNewOrder(rf.taxisoft.driver.android_base.core.NewOrder order) {
        Fragment frag;
        if (newOrderScreens()) {
            frag = navigateTo(OrderOfferView.class);
            if (frag instanceof OrderOfferView)
                ((OrderOfferView) frag).setNewOrder(order);
        }
        else {
            frag = navigateTo(NewOrder.class);
            // The exact class test skips subclasses of NewOrder, unlike the instanceof test used
            // for OrderOfferView.
            if (frag != null && frag.getClass() == NewOrder.class)
                ((NewOrder) frag).setNewOrder(order);
        }
    }


    /**
     * Same routing as showNewOrder, passing an existing Order instead of a new-order payload.
     */
    public void showOrderPreview(Order order) {
        Fragment frag;
        if (newOrderScreens()) {
            frag = navigateTo(OrderOfferView.class);
            if (frag instanceof OrderOfferView)
                ((OrderOfferView) frag).setOrder(order);
        }
        else {
            frag = navigateTo(NewOrder.class);
            if (frag != null && frag.getClass() == NewOrder.class)
                ((NewOrder) frag).setOrder(order);
        }
    }

    public void showCurrentOrderMarkups() {
        navigateTo(OrderMarkupsView.class);
    }

    public void showCurrentOrderAdresses() {
        navigateTo(ChangeAddressTrip.class);
    }

    public void showSelectCar() {
        if (ShiftsApi.isAvailable(_app))
            navigateTo(VehiclesView.class);
        else
            navigateTo(SelectCar.class);
    }

    public void showPersonalDetails() {
        navigateTo(PersonalDetailsView.class);
    }

    public void showShifts() {
        WorkerCapabilities.Snapshot capabilities = _app.workerServices().snapshot();
        // Episodes replace the shifts list only when capabilities are loaded and report no shifts;
        // before they are ready the shifts screen is shown.
        if (ShiftsApi.isAvailable(_app) && capabilities.ready && !capabilities.hasShifts) {
            showEpisodes();
        } else {
            navigateTo((ShiftsView.class));
        }
    }

    public void showEpisodes() {
        navigateTo(EpisodesView.class);
    }

    public void showShiftReport(int shiftId) {
        // The report opens on the fragment navigateTo returns, which is the one already in the
        // frame if ShiftsView was on top.
        Fragment frag = navigateTo(ShiftsView.class);
        if (frag instanceof ShiftsView) {
            ((ShiftsView) frag).openReport(shiftId);
        }
    }

    public void showTrip(long tripId) {
        Fragment frag = navigateTo(TripsView.class);
        if (frag instanceof TripsView) {
            ((TripsView) frag).openRun(tripId);
        }
    }

    public void showDoctorJourney(long journeyId) {
        Fragment frag = navigateTo(DoctorJourneyView.class);
        if (frag instanceof DoctorJourneyView) {
            ((DoctorJourneyView) frag).open(journeyId);
        }
    }

    public void showSettings() {
        navigateTo(SettingsView.class);
    }

    public void showNavigator() {
        navigateTo(NavigatorView.class);
    }

    public void showNavigatorVoice() {
        navigateTo(NavigatorVoiceView.class);
    }

    public void showMapProvider() {
        navigateTo(MapProviderView.class);
    }

    public void showOrderSound() {
        navigateTo(OrderSoundView.class);
    }

    public void showMessageSound() {
        navigateTo(MessageSoundView.class);
    }

    public void showShareApp() {
        navigateTo(ShareAppView.class);
    }

    public boolean isShowShareApp() {
        return currentIs(ShareAppView.class);
    }

    public void showLk() {
        if (ShiftsApi.isAvailable(_app))
            navigateTo(ProfileView.class);
        else
            navigateTo(LkView2.class);
    }

    public void showFinance() {
        // Without the shifts API, finance opens inside the drivers portal at a path from
        // MainView.getPortalPath, given the key and "/finance".
        if (!ShiftsApi.isAvailable(_app)) {
            String path = MainView.getPortalPath(_app, "PortalPathFinance", "/finance");
            showDriversPortal(path);
            return;
        }
        navigateTo(FinanceView.class);
    }

    public boolean isShowFinance() {
        return currentIs(FinanceView.class);
    }

    public void showFinanceAccounts() {
        navigateTo(FinanceAccountsView.class);
    }

    public void showFinanceAccount(long accountId) {
        // FinanceLinks receives the account before navigateTo, ahead of the transaction that shows
        // the screen.
        FinanceLinks.account(accountId);
        navigateTo(FinanceAccountView.class);
    }

    public void showFinanceAccountForm(JSONObject submit, JSONObject model) {
        FinanceLinks.form(model);
        navigateTo(FinanceAccountForm.class);
    }

    public void showFinanceWithdraw() {
        // Without the shifts API, withdrawal falls back to showFinance, which in that case opens
        // the portal.
        if (!ShiftsApi.isAvailable(_app)) {
            showFinance();
            return;
        }
        navigateTo(FinanceWithdrawView.class);
    }

    public void showFinanceOperation(JSONObject operation) {
        FinanceLinks.operation(operation);
        navigateTo(FinanceOperationView.class);
    }

    public void showPrivacy() {
        navigateTo(PrivacyView.class);
    }

    public void showCurb() {
        _app.curb();
    }

    public void showDriversPortal() {
        navigateTo(DriversPortalView.class);
    }

    public void showDriversPortal(String subpath) {
        // If the portal is already on top, only its subpath changes and no transaction runs;
        // otherwise the subpath is written to DriversPortalView.SUBPATH before navigating.
        if (isShowDriversPortal()) {
            INavigationItem item = getInstanceOf(DriversPortalView.class);
            if (item instanceof DriversPortalView) {
                ((DriversPortalView) item).navigateToSubpath(subpath);
                return;
            }
        }

        DriversPortalView.SUBPATH = subpath;
        navigateTo(DriversPortalView.class);
    }

    public void showSupport(Integer orderId) {
        // Nothing opens when ChatConfig reports chats disabled; when Chats is supported, ChatsView
        // is shown and the order id is not passed on.
        if (!ChatConfig.isEnabled(_app))
            return;

        if (Chats.isSupported(_app)) {
            navigateTo(ChatsView.class);
        }
        else {
            Fragment frag = navigateTo(SupportView.class);
            if (frag != null && frag.getClass() == SupportView.class)
                ((SupportView) frag).setOrderId(orderId);
        }
    }

    public void showChat(String targetKey) {
        if (!Chats.isSupported(_app))
            return;

        // focusOnShow runs before both branches, ahead of applyFocus on an already visible
        // ChatsView and ahead of navigation otherwise.
        ChatsView.focusOnShow(targetKey);

        if (currentIs(ChatsView.class)) {
            INavigationItem item = getInstanceOf(ChatsView.class);
            if (item instanceof ChatsView) {
                ((ChatsView) item).applyFocus();
                return;
            }
        }

        navigateTo(ChatsView.class);
    }

    public void showCurrentOrder() {
        // forceShow is true here, so in the newer interface OrderView opens even for an order
        // Preorder.waiting reports; with no active order the order screens are removed instead.
        ActiveOrder currentOrder = _app.getCurrentOrder().getValue();
        if (currentOrder == null)
            hideCurrentOrder();
        else
            updateCurrentOrderView(currentOrder, true, true);
    }

    public void showMessages() {
        navigateTo(MessagesView.class);
    }

    public void showPromotions() {
        navigateTo(PromotionsView.class);
    }

    public boolean isPromotions() {
        return currentIs(PromotionsView.class);
    }

    public void showOrders2() {
        if (ShiftsApi.isAvailable(_app))
            navigateTo(TripsView.class);
        else
            navigateTo(Orders2.class);
    }

    public void showFreeOrders() {
        // In the newer interface the trips screen is opened on the "free" scope; if navigateTo
        // gives no TripsView, as without a manager, nothing more happens.
        if (!ShiftsApi.isAvailable(_app)) {
            navigateTo(Orders2.class);
            return;
        }

        Fragment frag = navigateTo(TripsView.class);
        if (!(frag instanceof TripsView))
            return;
        ((TripsView) frag).openScope("free");
    }

    public boolean isOrders2() {
        // Checks the screen showOrders2 would open for the current ShiftsApi state.
        return currentIs(ShiftsApi.isAvailable(_app) ? TripsView.class : Orders2.class);
    }

    public void showTripHistory() {
        navigateTo(TripHistory.class);
    }

    public boolean isTripHistory() {
        return currentIs(TripHistory.class);
    }

    public void showHomeMap() {
        navigateTo(HomeMap4.class);
    }

    public void showAddressBook() {
        navigateTo(AddressBookView.class);
    }

    public boolean isHomeMap() {
        return currentIs(HomeMap4.class);
    }

    public void hideCurrentOrder() {
        // All three order screens are queued first, and one applyState then commits their removal
        // together and shows the class left on top.
        removeWithoutApply(CurrentOrderView.class);
        removeWithoutApply(FinishOrderView.class);
        removeWithoutApply(OrderView.class);
        applyState();
    }

    //endregion

    public void updateCurrentOrderView(ActiveOrder order, boolean showOnMap) {
        updateCurrentOrderView(order, showOnMap, false);
    }

    private void updateCurrentOrderView(ActiveOrder order, boolean showOnMap, boolean forceShow) {
        logger.debug("updateCurrentOrderView (id: %d, state: %s, show:%b)", order.getId(), order.getState().toString(), showOnMap);

        if (newOrderScreens()) {
            // A bank-transfer payment still uses FinishOrderView: OrderView is swapped for it, and
            // when OrderView is absent it is added only if showOnMap is set.
            if (oldPaymentScreen(order)) {
                replaceOrAdd(OrderView.class, FinishOrderView.class, showOnMap);
            } else if (_backStack.contains(FinishOrderView.class)) {
                replaceOrAdd(FinishOrderView.class, OrderView.class, showOnMap);
            } else if (_backStack.contains(CurrentOrderView.class)) {
                replaceOrAdd(CurrentOrderView.class, OrderView.class, showOnMap);
            } else if (showOnMap && (forceShow || !Preorder.waiting(_app, order))) {
                navigateTo(OrderView.class);
            }

            return;
        }

        // Older interface: the Payment state shows FinishOrderView and any other state shows
        // CurrentOrderView, each replacing the other.
        if (order.getState() == OrderState.Payment)
            replaceOrAdd(CurrentOrderView.class, FinishOrderView.class, showOnMap);
        else
            replaceOrAdd(FinishOrderView.class, CurrentOrderView.class, showOnMap);
    }

    public boolean isShowCurrentOrder() {
        Class<?> cls = getCurrentClass();
        return cls == CurrentOrderView.class || cls == FinishOrderView.class || cls == OrderView.class;
    }

    public boolean isShowOrderOffer() {
        Class<?> cls = getCurrentClass();
        return cls == OrderOfferView.class || cls == NewOrder.class;
    }

    public boolean currentHoldsTheme() {
        Class<?> cls = getCurrentClass();
        // Looks up the live fragment for the top class; false on an empty stack or when no manager
        // is assigned.
        INavigationItem item = cls == null ? null : getInstanceOf(cls);
        return item != null && item.holdsTheme();
    }

    private boolean currentIs(Class<?> cls) {
        return getCurrentClass() == cls;
    }

    public boolean isShowShifts() {
        return currentIs(ShiftsView.class);
    }

    public boolean isShowEpisodes() {
        return currentIs(EpisodesView.class);
    }

    public boolean isShowSettings() {
        return currentIs(SettingsView.class);
    }

    public boolean isShowPhotoScreen() {
        return currentIs(ProfileView.class) || currentIs(PersonalDetailsView.class);
    }

    public boolean isShowLk() {
        return getCurrentClass() == LkView2.class || getCurrentClass() == ProfileView.class;
    }

    public boolean isShowDriversPortal() {
        return getCurrentClass() == DriversPortalView.class;
    }

    public boolean isShowSupport() {
        return currentIs(SupportView.class) || currentIs(ChatsView.class);
    }

    public boolean isShowMessages() {
        return getCurrentClass() == MessagesView.class;
    }

    private Class<?> getCurrentClass() {
        if (_backStack.isEmpty())
            return null;

        return _backStack.peek();
    }

    private INavigationItem getInstanceOf(Class<?> cls) {
        if (_fragmentManager == null)
            return null;

        // The cast requires every fragment stored under a screen tag to implement INavigationItem;
        // null when no fragment carries the tag.
        return (INavigationItem) _fragmentManager.findFragmentByTag(cls.getCanonicalName());
    }

    private <T> Fragment navigateTo(Class<T> cls) {
        // When cls is already on top nothing changes and the fragment in the frame is returned
        // without running applyState.
        if (!_backStack.isEmpty() && _backStack.peek() == cls) {
            if (_fragmentManager == null)
                return null;

            return _fragmentManager.findFragmentById(_frameId);
        }

        // Removing first moves an existing entry instead of duplicating it. Example: HomeMap4,
        // SettingsView, NavigatorView plus navigateTo(SettingsView) gives HomeMap4, NavigatorView,
        // SettingsView; the NavigatorView fragment is detached and SettingsView's is reattached.
        _backStack.remove(cls);
        _backStack.push(cls);

        return applyState();
    }

    private void replaceOrAdd(Class<?> previous, Class<?> next, boolean addIfNotExists) {
        // Example: HomeMap4, CurrentOrderView, SettingsView with replaceOrAdd(CurrentOrderView,
        // FinishOrderView, false) gives HomeMap4, FinishOrderView, SettingsView; SettingsView
        // stays shown and CurrentOrderView's fragment is removed.
        int idx = _backStack.indexOf(previous);
        if (idx != -1)
            removeWithoutApply(previous);
        else if (!addIfNotExists)
            return;

        // Adding always puts next on top through navigateTo, even when previous was found lower
        // down.
        if (addIfNotExists)
            idx = -1;

        if (idx == -1) {
            navigateTo(next);
        }
        else {
            _backStack.remove(next);
            _backStack.insertElementAt(next, idx);
            applyState();
        }
    }

    /**
     * Only queues the fragment's removal; the caller must reach applyState, directly or through
     * navigateTo, for it to be committed.
     */
    private void removeWithoutApply(Class<?> cls) {
        _backStack.remove(cls);
        _needRemove.push(cls);
    }

    private void applyFullscreen() {
        if (_host != null)
            _host.applyFullscreen(_isFullscreen);
    }

    /**
     * True only for the Payment state with the BANK_TRANSFER pay type; such orders keep
     * FinishOrderView in the newer interface.
     */
    private static boolean oldPaymentScreen(ActiveOrder order) {
        return order.getState() == OrderState.Payment &&
                order.payType() == Objects.PayType.BANK_TRANSFER;
    }

    private Fragment applyState() {
        // Without a manager the stack changes wait, and queued removals stay in _needRemove for
        // the next call.
        if (_fragmentManager == null)
            return null;

        Class<?> cls = _backStack.peek();
        Fragment existing = _fragmentManager.findFragmentByTag(cls.getCanonicalName());
        // The header is reset unless the newer interface is on and the top screen's fragment is
        // already in the frame and not queued for removal, so staying on the same screen keeps its
        // title and fullscreen; in the older interface every call resets it.
        if (!newOrderScreens() || existing == null || existing != _fragmentManager.findFragmentById(_frameId) || _needRemove.contains(cls)) {
            if (_isFullscreen)
                setFullscreen(false);
            setTitle((String) null);
            setTitleView(null);
            disableNavigation(false);
        }

        if (!_needRemove.isEmpty()) {
            // Removals go in one transaction; classes with no fragment are skipped, and each
            // removed fragment is recorded in _removing because commit only schedules the
            // transaction.
            FragmentTransaction transaction = _fragmentManager.beginTransaction();
            while (!_needRemove.isEmpty()) {
                cls = _needRemove.pop();
                Fragment exist = _fragmentManager.findFragmentByTag(cls.getCanonicalName());
                if (exist != null) {
                    transaction.remove(exist);
                    _removing.add(exist);
                }
            }
            transaction.commit();
        }

        // A class removed and pushed again before the removal runs still finds its old fragment by
        // tag; the check below makes it get a new instance.
        Class<?> target = _backStack.peek();
        Fragment next = _fragmentManager.findFragmentByTag(target.getCanonicalName());
        // A screen whose removal has not run yet is not shown again: a new instance takes its place.
        if (_removing.contains(next))
            next = null;

        Fragment current = _fragmentManager.findFragmentById(_frameId);

        // Nothing to do when the top screen's fragment is already in the frame.
        if (current != null && next == current)
            return current;

        FragmentTransaction transaction = _fragmentManager.beginTransaction();

        // The old screen is detached, not removed, so it stays in the manager under its tag and is
        // reattached when navigated back to.
        if (current != null)
            transaction.detach(current);

        if (next == null) {
            try {
                // Needs an accessible no-argument constructor; on failure the error is printed,
                // next stays null and the committed transaction only detaches the old screen.
                next = (Fragment) target.newInstance();
                transaction.add(_frameId, next, target.getCanonicalName());
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        else {
            transaction.attach(next);
        }
        transaction.commit();

        return next;
    }
}
