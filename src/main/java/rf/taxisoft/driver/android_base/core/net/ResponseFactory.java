/*
 * Keeps a table from operation code to the class that parses messages with that code. The table is
 * filled from the built-in class list when the class loads and then, through update, from a scan
 * of the package that holds ErrorResponse. Each class is registered by creating one instance and
 * asking it for its operation code; a later class with the same code replaces the earlier one with
 * a warning. parse looks the class up, creates a fresh instance for each message and lets it load
 * the bytes. Every read and write of the table locks on the table itself, so update may run while
 * other threads parse.
 */
package rf.taxisoft.driver.android_base.core.net;

import android.content.Context;
import android.util.SparseArray;

import java.lang.reflect.Modifier;
import java.util.List;

import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.net.commands.AccountBalanceResponse;
import rf.taxisoft.driver.android_base.core.net.commands.AccountTransactionsResponse;
import rf.taxisoft.driver.android_base.core.net.commands.AddressSearchResponse;
import rf.taxisoft.driver.android_base.core.net.commands.AddressTagsResponse;
import rf.taxisoft.driver.android_base.core.net.commands.ArrivalTimeResponse;
import rf.taxisoft.driver.android_base.core.net.commands.AssignOrderNotification;
import rf.taxisoft.driver.android_base.core.net.commands.BuildRouteResponse;
import rf.taxisoft.driver.android_base.core.net.commands.CitiesChangedNotification;
import rf.taxisoft.driver.android_base.core.net.commands.ClientLocationResponse;
import rf.taxisoft.driver.android_base.core.net.commands.CurbResponse;
import rf.taxisoft.driver.android_base.core.net.commands.CurrentWorkdayChangedNotification;
import rf.taxisoft.driver.android_base.core.net.commands.DriverInfoResponse;
import rf.taxisoft.driver.android_base.core.net.commands.DriverOptionsResponse;
import rf.taxisoft.driver.android_base.core.net.commands.ErrorResponse;
import rf.taxisoft.driver.android_base.core.net.commands.GetArrivalTimesResponse;
import rf.taxisoft.driver.android_base.core.net.commands.GetCancelReasonsResponse;
import rf.taxisoft.driver.android_base.core.net.commands.GetCitiesResponse;
import rf.taxisoft.driver.android_base.core.net.commands.GetMyActiveOrderResponse;
import rf.taxisoft.driver.android_base.core.net.commands.GetOrderStateResponse;
import rf.taxisoft.driver.android_base.core.net.commands.GetOrdersResponse;
import rf.taxisoft.driver.android_base.core.net.commands.GetPhrasesResponse;
import rf.taxisoft.driver.android_base.core.net.commands.GetRatesResponse;
import rf.taxisoft.driver.android_base.core.net.commands.GetSettingsResponse;
import rf.taxisoft.driver.android_base.core.net.commands.GoodbyeNotification;
import rf.taxisoft.driver.android_base.core.net.commands.LineApproveNotification;
import rf.taxisoft.driver.android_base.core.net.commands.LineApproveResultNotification;
import rf.taxisoft.driver.android_base.core.net.commands.LoginResponse;
import rf.taxisoft.driver.android_base.core.net.commands.MessagesResponse;
import rf.taxisoft.driver.android_base.core.net.commands.NewMessageNotification;
import rf.taxisoft.driver.android_base.core.net.commands.NewOrderNotification;
import rf.taxisoft.driver.android_base.core.net.commands.OrdersChangedNotification;
import rf.taxisoft.driver.android_base.core.net.commands.RatesChangedNotification;
import rf.taxisoft.driver.android_base.core.net.commands.ReferralsResponse;
import rf.taxisoft.driver.android_base.core.net.commands.ShowQuestionNotification;
import rf.taxisoft.driver.android_base.core.net.commands.SuccessResponse;
import rf.taxisoft.driver.android_base.core.net.commands.TodayStatisticsResponse;
import rf.taxisoft.driver.android_base.core.net.commands.WorkdayResponse;
import rf.taxisoft.driver.android_base.core.net.commands.ZoneNotification;
import rf.taxisoft.driver.android_base.core.net.commands.ZoneRegistrationChangedNotification;
import rf.taxisoft.driver.android_base.core.net.commands.ZoneStatisticsResponse;
import rf.taxisoft.driver.android_base.core.net.commands.ZonesResponse;
import rf.taxisoft.driver.android_base.core.utils.ClassEnumerator;

/**
 * Maps an operation code to the response or notification class that parses it.
 */
public final class ResponseFactory {
    private static final Logger logger = Logger.getForCurrentClass();

    /**
     * Every response and notification class of the commands package. The list keeps the factory
     * working where the package cannot be scanned.
     */
    private static final Class<?>[] KNOWN_RESPONSES = {
            AccountBalanceResponse.class,
            AccountTransactionsResponse.class,
            AddressSearchResponse.class,
            AddressTagsResponse.class,
            ArrivalTimeResponse.class,
            AssignOrderNotification.class,
            BuildRouteResponse.class,
            CitiesChangedNotification.class,
            ClientLocationResponse.class,
            CurbResponse.class,
            CurrentWorkdayChangedNotification.class,
            DriverInfoResponse.class,
            DriverOptionsResponse.class,
            ErrorResponse.class,
            GetArrivalTimesResponse.class,
            GetCancelReasonsResponse.class,
            GetCitiesResponse.class,
            GetMyActiveOrderResponse.class,
            GetOrderStateResponse.class,
            GetOrdersResponse.class,
            GetPhrasesResponse.class,
            GetRatesResponse.class,
            GetSettingsResponse.class,
            GoodbyeNotification.class,
            LineApproveNotification.class,
            LineApproveResultNotification.class,
            LoginResponse.class,
            MessagesResponse.class,
            NewMessageNotification.class,
            NewOrderNotification.class,
            OrdersChangedNotification.class,
            RatesChangedNotification.class,
            ReferralsResponse.class,
            ShowQuestionNotification.class,
            SuccessResponse.class,
            TodayStatisticsResponse.class,
            WorkdayResponse.class,
            ZoneNotification.class,
            ZoneRegistrationChangedNotification.class,
            ZoneStatisticsResponse.class,
            ZonesResponse.class
    };

    /**
     * Keyed by the short operation code widened to int. SparseArray does no locking of its own,
     * which is why every access holds this object's monitor.
     */
    private static final SparseArray<Class<? extends IResponse>> _responses = new SparseArray<>();

    static {
        // Runs before any parse call, so the built-in classes are known even if update is never
        // called.
        for (Class<?> clazz : KNOWN_RESPONSES)
            register(clazz.asSubclass(IResponse.class));
    }

    private ResponseFactory() {
    }

    /**
     * Adds the response classes found in the application's commands package to the known ones.
     */
    public static void update(Context context) {
        List<Class<? extends IResponse>> classes;
        // The scan looks in the namespace of ErrorResponse for classes with IResponse, so a class
        // added there is found without a list entry; only LinkageError is handled here.
        try {
            classes = ClassEnumerator.getClassesInNamespaceWithInterface(
                    context, ClassEnumerator.getClassNamespace(ErrorResponse.class), IResponse.class);
        } catch (LinkageError e) {
            // The dex file cannot be opened where the native loader is missing (JVM tests).
            logger.error(e, "response classes scan error");
            // Null leads to the warning below and leaves the table as the static list filled it.
            classes = null;
        }
        // Also covers a scan that returns null instead of throwing.
        if (classes == null) {
            logger.warning("response classes not scanned, %d known", size());
            return;
        }
        // A class already registered from the list maps to the same code and class again, so it
        // logs nothing; a scanned class whose code is held by another class takes that code over
        // with a warning.
        for (Class<? extends IResponse> clazz : classes)
            register(clazz);
        logger.debug("%d response classes", size());
    }

    private static int size() {
        synchronized (_responses) {
            return _responses.size();
        }
    }

    private static void register(Class<? extends IResponse> clazz) {
        // Interfaces and abstract classes have no instance to ask for a code, so they are left out
        // without an error being logged.
        if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers()))
            return;
        try {
            // Needs a public no-argument constructor; any exception while creating the instance is
            // caught below, and the class stays out of the table.
            final short operationCode = ResponseBase.getResponseOperationCode(clazz);
            synchronized (_responses) {
                final Class<? extends IResponse> known = _responses.get(operationCode);
                // Registering the same class twice stays silent; only a different class under the
                // same code is reported.
                if (known != null && known != clazz)
                    logger.warning("operation code %d: %s replaces %s", operationCode,
                            clazz.getSimpleName(), known.getSimpleName());
                // The last registration for a code wins, e.g. a scanned class replaces a listed
                // one with the same code.
                _responses.put(operationCode, clazz);
            }
        } catch (Exception e) {
            logger.error(e, "register %s error", clazz.getName());
        }
    }

    /**
     * Null when the operation code is unknown or the data does not parse. Null data parses as an
     * empty message.
     */
    public static IResponse parse(short operationCode, byte[] data) {
        final Class<? extends IResponse> clazz;
        // Only the lookup holds the lock; creating and loading the response happen outside it, so
        // a slow parse does not block other threads.
        synchronized (_responses) {
            clazz = _responses.get(operationCode);
        }
        if (clazz == null) {
            logger.warning("unknown operation code %d", operationCode);
            // The caller gets null both here and when parsing fails, and can tell the two apart
            // only from the log.
            return null;
        }
        try {
            // A new instance for every message, so no response object is shared between two
            // messages.
            final IResponse response = clazz.newInstance();
            // When load returns false, control falls through to the final null.
            if (response.load(data == null ? new byte[0] : data))
                return response;
        } catch (Exception e) {
            // Catches failures of newInstance and anything load throws instead of reporting as
            // false.
            logger.error(e, "parse %s error", clazz.getSimpleName());
        }
        return null;
    }
}
