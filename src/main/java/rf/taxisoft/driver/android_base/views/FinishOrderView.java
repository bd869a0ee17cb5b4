/*
 * Runs the driver's last screen for an active order. It shows the order's price, route, client and
 * payment details, lets the driver finish the order with a client rating, and for bank-transfer
 * orders shows the driver's bank accounts as QR codes. onResume subscribes to current-order
 * changes, and each change re-runs updateInfo, which picks the text and finish buttons by pay
 * type. onPause cancels that subscription, and navigation stays disabled between the two calls.
 * The finish buttons lead to ActiveOrder.finish with a rating taken from the heart SeekBar, whose
 * listener animates the thumb toward one of three stops. The bank-transfer block is inflated
 * lazily into order_info and refilled on every update from the first bank source that yields data.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.controls.BaseGoogleMapView;
import rf.taxisoft.driver.android_base.controls.BaseMapView2;
import rf.taxisoft.driver.android_base.controls.CircleButton;
import rf.taxisoft.driver.android_base.controls.CircleImageView;
import rf.taxisoft.driver.android_base.controls.map.MapPin;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.Bank;
import rf.taxisoft.driver.android_base.core.BankManager;
import rf.taxisoft.driver.android_base.core.Order;
import rf.taxisoft.driver.android_base.core.Settings;
import rf.taxisoft.driver.android_base.core.TaxiCore;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Objects;
import rf.taxisoft.driver.android_base.core.net.commands.protobuf.Packages;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.utils.ChatConfig;
import rf.taxisoft.driver.android_base.utils.ImageUtils;
import rf.taxisoft.driver.android_base.utils.QRCodeGenerator;
import rf.taxisoft.driver.android_base.utils.SVGLoader;
import rf.taxisoft.driver.android_base.views.adapters.BankListAdapter;
import rf.taxisoft.driver.android_base.views.parts.OrderPartPrice;
import rf.taxisoft.driver.android_base.views.parts.OrderPartPricePromo;
import rf.taxisoft.driver.android_base.views.parts.OrderPartRoute;

/**
 * The four map listener callbacks near the end have empty bodies, so map events such as marker and
 * tracking clicks change nothing on this screen.
 */
public class FinishOrderView extends INavigationItem implements BaseGoogleMapView.OnMapListener {
    private TextView _pay;
    private TextView _rateType;
    private TextView _timeType;
    private TextView _markups;
    private ImageView _openMarkups;
    private View _clientContainer;
    private CircleImageView _clientAvatar;
    private TextView _clientName;
    private ImageView _callClient;

    /**
     * Handle of the current-order subscription made in onResume. It is kept so onPause can cancel
     * it, and it is null whenever the screen is paused.
     */
    private ITask<Void> _onCurrentOrderChanged;
    private TextView _toTime;
    private TextView _toTimeUnit;
    private ImageView _toDistIcon;
    private TextView _toDist;
    private TextView _toDistUnit;

    private TaxiSoftApp _app;
    private ConstraintLayout _finish;
    private CircleButton _tryAgain;
    private Button _finishConfirmed;
    private CircleButton _finishCashInstead;
    /**
     * _needcash_hidded is a ConstraintLayout Group, so its visibility is applied to every view it
     * references. updateInfo toggles it against _needcash_block, showing one and hiding the other.
     */
    private Group _needcash_hidded;
    private View _needcash_block;
    private TextView _needcash_title;
    private TextView _needcash_value;

    private OrderPartRoute _routePart;
    private OrderPartPrice _pricePart;
    private OrderPartPricePromo _pricePromoPart;
    private View _help;
    private View _openInfo;
    private BaseGoogleMapView _map;
    
    // Глобальная переменная для компонента банковского перевода
    private View _orderPartNeedBankTransfer;
    
    // Переменные для нового контейнера банковского перевода
    private View _bankTransferContainer;
    private TextView _bankTransferTitle;
    private View _bankTransferContent;
    private ImageView _qrCodeImage;
    private BankListAdapter _banksAdapter;
    private RecyclerView _banksList;

    // Переменные для кастомного SeekBar
    SeekBar seekBar;
    /**
     * Shake animation loaded again each time a stepwise move reaches its stop, then started on the
     * bar.
     */
    private Animation animCycle;
    /**
     * Activity captured by initSeek; the step runnables use it to load the shake animations.
     */
    private Context ctx;
    private long clickDuration;
    /**
     * Wall-clock time of the last touch-down on the SeekBar. On release it is compared with the
     * current time to tell a tap of 15 ms or less from a drag.
     */
    private long startClickTime;
    /**
     * Position a stepwise move starts from. The release handler resets it to the midpoint after
     * scheduling a move, and each step runnable overwrites it with the bar's actual position.
     */
    private int previousProgress = 50; // Initial progress
    private int currentProgress;
    /**
     * True while a stepwise move is running. The runnable clears it on its first tick at the stop,
     * which ends the reposting and limits the shake and the animation start to once per move.
     */
    private boolean one;
    /**
     * Reset to 0 on each touch-down and read on release together with the tap-duration test.
     */
    private int count = 0;
    /**
     * Recomputed from the bar's maximum on each event. Integer division makes mediumProgress 50
     * for a max of 100 and 49 for a max of 99.
     */
    private int maxProgress;
    private int mediumProgress;
    /**
     * ratingSpriteSheet supplies the static thumb frame picked from the progress;
     * currentThumbBitmap holds the last frame cut from it.
     */
    private Bitmap ratingSpriteSheet, currentThumbBitmap;
    /**
     * Source strips for the three looping heart animations. initSeek cuts each strip into 30
     * square frames.
     */
    private Bitmap heartNegative, heartNetral, heartPositive;
    private AnimationDrawable heartAnimationNegative;
    private AnimationDrawable heartAnimationNetral;
    private AnimationDrawable heartAnimationPositive;

    @Override
    public void OnMenuState(boolean open) {

    }

    @Override
    public boolean handleBack() {
        // Returns true for every back press and takes no action of its own.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // _app must be set before init, because init's click listeners and its initial button
        // label read the current order through it.
        _app = TaxiSoftApp.getApp(this);

        // Inflated without a parent, so the root's own layout_ attributes are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.finish_order_view, null);

        init(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Navigation is disabled for as long as the screen is resumed. onPause re-enables it, so
        // the two calls must stay paired.
        TaxiSoftApp.getApp(this).getMainNavigationController().disableNavigation(true);

        // NextOnUI delivers each current-order change on the UI thread, where updateInfo can touch
        // views. The returned task is the handle that onPause cancels.
        _onCurrentOrderChanged = TaxiSoftApp.getApp(this).getCurrentOrder().getEvent().NextOnUI(new TaskRunnable<TaskResult<ActiveOrder>, Void>() {
            @Override
            protected Void run(TaskResult<ActiveOrder> complete) throws Exception {
                updateInfo();
                return null;
            }
        });

        // Runs once right away, so the screen shows the current order without waiting for the next
        // change event.
        updateInfo();
    }

    @Override
    public void onPause() {
        super.onPause();

        TaxiSoftApp.getApp(this).getMainNavigationController().disableNavigation(false);

        // Cancelling and clearing the handle stops updates to a paused screen, and lets the next
        // onResume subscribe again without stacking a second listener.
        if (_onCurrentOrderChanged != null) {
            _onCurrentOrderChanged.cancel();
            _onCurrentOrderChanged = null;
        }
    }

    /**
     * Looks up every view, wires the four finish buttons, sets the first label of the confirm
     * button by pay type, and then sets up the map and the rating SeekBar. seekBar is found first
     * because initSeek, called last, dereferences it.
     */
    private void init(View view) {
        seekBar = (SeekBar) view.findViewById(R.id.seekBarHearts);
        _routePart = new OrderPartRoute(view);
        _pricePart = new OrderPartPrice(view);
        _pricePromoPart = new OrderPartPricePromo(view);

        _toTime = view.findViewById(R.id.orders_list_item_time);
        _toTimeUnit = view.findViewById(R.id.orders_list_item_time_unit);
        _toDistIcon = view.findViewById(R.id.dist_icon);
        _toDist = view.findViewById(R.id.orders_list_item_dist);
        _toDistUnit = view.findViewById(R.id.orders_list_item_dist_unit);

        _pay = view.findViewById(R.id.orders_list_item_pay);
        _rateType = view.findViewById(R.id.orders_list_item_rate_type);
        _timeType = view.findViewById(R.id.orders_list_item_time_type);
        _markups = view.findViewById(R.id.orders_list_item_markups);
        _openMarkups = view.findViewById(R.id.orders_list_item_open_markups);
        _clientContainer = view.findViewById(R.id.order_client_info_container);
        _clientAvatar = view.findViewById(R.id.client_avatar);
        _clientName = view.findViewById(R.id.orders_list_item_client);
        _callClient = view.findViewById(R.id.orders_list_item_call_client);
        _finish = view.findViewById(R.id.finish);
        _tryAgain = view.findViewById(R.id.tryAgain);
        _finishConfirmed = view.findViewById(R.id.finishConfirmed);
        _finishCashInstead = view.findViewById(R.id.finishCashInstead);
        _needcash_hidded  = view.findViewById(R.id.needcash_hidden);
        _needcash_block = view.findViewById(R.id.block_needcash);
        _needcash_value = view.findViewById(R.id.needcash_value);
        _help = view.findViewById(R.id.help);
        _openInfo = view.findViewById(R.id.orders_list_time_and_dist_info);
        
        
        _needcash_title = view.findViewById(R.id.needcash_title);

        // The route's open control starts hidden. updateInfo shows it again only for orders that
        // have destination addresses.
        _routePart.setOpenVisible(false);
        _openMarkups.setVisibility(View.GONE);
        _callClient.setVisibility(View.GONE);
        _openInfo.setVisibility(View.VISIBLE);
        _toDistIcon.setImageResource(R.drawable.ic_distance_to_client);
        
        // Контейнер банковского перевода создается программно при необходимости
        _bankTransferContainer = null;
        _bankTransferTitle = null;
        _bankTransferContent = null;
        _qrCodeImage = null;
        Log.d("FinishOrderView", "Инициализация: _bankTransferContainer будет создан программно");

        // The help view is hidden when chat is disabled for the app. Its click listener is
        // attached either way.
        if (_help != null && !ChatConfig.isEnabled(_app)) {
            _help.setVisibility(View.GONE);
        }

        if (_help != null) {
            _help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // orderId stays null when there is no current order, and showSupport then
                    // receives null.
                    Integer orderId = null;
                    if (_app.getCurrentOrder().hasValue()) orderId = _app.getCurrentOrder().getValue().getId();
                    _app.getMainNavigationController().showSupport(orderId);
                }
            });
        }

        _routePart.setOpenClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _app.addPopupView(new OrderAddressesPopup(_app.getCurrentOrder().getValue(), false));
            }
        });

        // _finish and _tryAgain call finishOrder(false), _finishConfirmed calls finishOrder(true),
        // and _finishCashInstead goes straight to a cash finish. showRateClientScreen later
        // replaces _finish's listener.
        if (_finish != null) _finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishOrder(false);
            }
        });

        if (_finishConfirmed != null) _finishConfirmed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishOrder(true);
            }
        });

        if (_finishCashInstead != null) _finishCashInstead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishOrderWithCash(); // Отдельный метод для завершения с наличными
            }
        });

        if (_tryAgain != null) _tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishOrder(false); // Повторная попытка завершения заказа
            }
        });

        // This label is only the first one. updateInfo sets it again on every update for
        // bank-transfer orders and for terminal or coupon orders.
        ActiveOrder order = _app.getCurrentOrder().getValue();
        if (order != null && order.payType() == Objects.PayType.BANK_TRANSFER) {
            _finishConfirmed.setText(getString(R.string.finish_accept_bank_transfer));
        } else {
            _finishConfirmed.setText(getString(R.string.finish_accept_cash));
        }

        // initSeek reads company settings and uses the seekBar found at the top of init.
        initMap();
        initSeek();
    }

    /**
     * Reuses a map fragment already attached to the map container, such as one the child fragment
     * manager restored; otherwise it creates one and commits it, which applies asynchronously. The
     * listener is set on the instance in both cases.
     */
    private void initMap() {
        Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.frg_current_order_view_map);

        if(mapFragment != null && mapFragment instanceof BaseMapView2) {
            _map = (BaseGoogleMapView) mapFragment;
        }
        else {
            _map = new BaseGoogleMapView();

            getChildFragmentManager().beginTransaction()
                    .replace(R.id.frg_current_order_view_map, _map)
                    .commit();
        }

        _map.setMapListener(this);
    }

    /**
     * Rebuilds every visible order detail from the current order and picks the payment block and
     * finish buttons by pay type. It runs on resume and on every order change, so each view it
     * touches is set to a full state instead of being toggled. It returns early, changing nothing,
     * when there is no current order.
     */
    private void updateInfo() {
        ActiveOrder order = _app.getCurrentOrder().getValue();
        if (order == null) return;

        _app.getMainNavigationController().setTitle(this, getString(R.string.current_order_finish));

        _pricePart.fill(order);

        _routePart.fill(order);
        // The open control appears only when the order has destination addresses to show in the
        // popup.
        _routePart.setOpenVisible(order.hasToAddresses());

        _pricePromoPart.fill(order);
        _pay.setText(OrderUtils.payType(order, getResources()));
        _rateType.setText(OrderUtils.rateType(order.getTariffType().getType(), getResources()));
        _timeType.setText(OrderUtils.pickupTime(order, getResources()));

        // The distance shown is the order's total path after the ride, split into a value and a
        // unit by OrderUtils.
        OrderUtils.Tuple<String, String> toDistance = OrderUtils.formatedDistance(order.getPrices().getTotalPathAfterRide(), order.getRate(), getResources());
        _toDist.setText(toDistance.get1());
        _toDistUnit.setText(toDistance.get2());

        // Adds the before-ride and after-ride totals and divides by 1000 as a double: totals of
        // 90000 and 30000 give 120.0 before formatting.
        OrderUtils.Tuple<String, String> toTime = OrderUtils.formatedDuration((order.getPrices().getTotalTimeAfterRide() + order.getPrices().getTotalTimeBeforeRide()) / 1000d, getResources());
        _toTime.setText(toTime.get1());
        _toTimeUnit.setText(toTime.get2());

        // The client row is expanded to WRAP_CONTENT when the order has a client and collapsed to
        // height 0 otherwise. Its visibility is never changed.
        if (order.hasClient()) {
            {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) _clientContainer.getLayoutParams();
                params.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                _clientContainer.setLayoutParams(params);
            }

            _clientName.setText(order.getClientName());

            // The avatar loads only when the URL is non-empty and differs from the one stored in
            // the view's tag, so repeated updates with the same URL do not fetch it again.
            if (!(order.getAvatar() == null || order.getAvatar().isEmpty())) {
                String url = (String) _clientAvatar.getTag();
                if (url == null || !url.equals(order.getAvatar())) {
                    _clientAvatar.setTag(order.getAvatar());
                    ImageUtils.LoadImage(order.getAvatar()).NextOnUI(new TaskRunnable<TaskResult<Bitmap>, Void>() {
                        @Override
                        protected Void run(TaskResult<Bitmap> complete) throws Exception {
                            // The tag check drops a result that arrives late, after a newer avatar
                            // URL has been requested for the same view.
                            if (complete.isComplete() && order.getAvatar().equals(_clientAvatar.getTag())) {
                                _clientAvatar.setImageBitmap(complete.getResult());
                            }
                            return null;
                        }
                    });
                }
            }
        } else {
            // Height 0 collapses the row, while the row keeps its place in the constraint chain.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) _clientContainer.getLayoutParams();
            params.height = 0;
            _clientContainer.setLayoutParams(params);
        }
        
        // Проверка и обновление данных о банковском переводе
        if (order.payType() == Objects.PayType.BANK_TRANSFER) {
            // For bank-transfer orders this shows the bank component and triggers a full bank-list
            // refresh on every update.
            processBankTransfer(order);
            // Скрываем "Вам надо взять" для BANK_TRANSFER
            showNeedcash(false);
        } else if (order.payType() == Objects.PayType.CASH) {
            // Показываем "Вам надо взять" только для наличных
            showNeedcash(true);
            // Скрываем компонент BANK_TRANSFER для наличных, если был показан ранее
            showOrderPartNeedBankTransfer(false);
        } else {
            // Для всех других типов оплаты скрываем блок "Вам надо взять"
            showNeedcash(false);
            // Скрываем компонент BANK_TRANSFER для всех других типов оплаты
            showOrderPartNeedBankTransfer(false);
        }

        // Обработка различных типов оплаты
        if (order.payType() == Objects.PayType.BANK_TRANSFER) {
            // Для безналичного платежа скрываем "Вам надо взять" но оставляем блок
            _needcash_hidded.setVisibility(View.GONE);
            // The two if-chains run in sequence, so the _needcash_block visibility set in this
            // chain overrides the one set by showNeedcash above. For a cash order without a
            // payment message, the final state is the block hidden and the Group shown.
            _needcash_block.setVisibility(View.VISIBLE);
            
            // Меняем на соответствующее сообщение о банковском переводе
            _needcash_title.setText(getString(R.string.finish_need_bank_transfer_title));
            // The title and message of the payment block are reused for the bank-transfer prompt.
            // showRateClientScreen rewrites them later for the rating step.
            _needcash_value.setText(getString(R.string.finish_need_bank_transfer));
            
            // Настраиваем кнопки для безналичного перевода
            _finishConfirmed.setText(getString(R.string.finish_accept_bank_transfer));
            // Bank transfer hides _finish and _tryAgain. It leaves _finishConfirmed, which leads
            // to the rating step, and the cash-instead button.
            _finish.setVisibility(View.GONE);
            _tryAgain.setVisibility(View.GONE);
            _finishConfirmed.setVisibility(View.VISIBLE);
            
            // Показываем кнопку "Вместо этого нал" для банковского перевода
            if (_finishCashInstead != null) {
                _finishCashInstead.setVisibility(View.VISIBLE);
                _finishCashInstead.setText(getString(R.string.finish_accept_cash_instead));
            }
        } else if (order.payType() == Objects.PayType.TERMINAL || order.payType() == Objects.PayType.COUPON) {
            // Для терминальной оплаты или оплаты купоном скрываем "Вам надо взять" но оставляем блок
            _needcash_hidded.setVisibility(View.GONE);
            // Terminal and coupon orders show the order's payment message, or a failure text when
            // there is none. _tryAgain repeats finishOrder(false) and _finishConfirmed confirms
            // cash.
            _needcash_block.setVisibility(View.VISIBLE);
            
            // Показываем сообщение о проверке оплаты, если оно есть, иначе стандартное сообщение
            _needcash_value.setText(order.getPaymentMessage() != null ? order.getPaymentMessage() : getString(R.string.finish_payment_failed));
            
            // Настраиваем кнопки для отображения вариантов
            _finishConfirmed.setText(getString(R.string.finish_accept_cash));
            // Only the two fallback buttons stay visible; the plain _finish button is hidden.
            _finish.setVisibility(View.GONE);
            _tryAgain.setVisibility(View.VISIBLE);
            _finishConfirmed.setVisibility(View.VISIBLE);
            
            // Скрываем кнопку "Вместо этого нал" для терминальной оплаты и купона
            if (_finishCashInstead != null) {
                _finishCashInstead.setVisibility(View.GONE);
            }
        } else if (order.getPaymentMessage() != null) {
            // Для других типов оплаты с сообщением
            _needcash_value.setText(order.getPaymentMessage());
            
            // Показываем стандартный блок для сообщений
            _needcash_hidded.setVisibility(View.GONE);
            // Any other pay type that has a payment message gets the same retry and confirm
            // buttons. The block title is left as it was.
            _needcash_block.setVisibility(View.VISIBLE);
            _finish.setVisibility(View.GONE);
            _tryAgain.setVisibility(View.VISIBLE);
            _finishConfirmed.setVisibility(View.VISIBLE);
            
            // Скрываем кнопку "Вместо этого нал" для других типов оплаты
            if (_finishCashInstead != null) {
                _finishCashInstead.setVisibility(View.GONE);
            }
        } else {
            // Обычный наличный расчет с рейтингом
            _needcash_hidded.setVisibility(View.VISIBLE);
            // Default case, reached by cash orders without a message and by other types without
            // one: only _finish is shown, and the Group takes the place of the message block.
            _needcash_block.setVisibility(View.GONE);
            _finish.setVisibility(View.VISIBLE);
            _tryAgain.setVisibility(View.GONE);
            _finishConfirmed.setVisibility(View.GONE);
            
            // Скрываем кнопку "Вместо этого нал" для наличного расчета
            if (_finishCashInstead != null) {
                _finishCashInstead.setVisibility(View.GONE);
            }
        }

        _markups.setText(OrderUtils.formatMarkups(order, getResources()));
    }

    /**
     * Sends the finish request for the current order with a rating and a cash-confirmation flag.
     * The flag comes from the pay type and userConfirmed. The rating is the SeekBar's progress
     * when company settings require a client rating, and 0 otherwise. A confirmed bank-transfer
     * order goes to the rating step instead and sends nothing here.
     */
    private void finishOrder(boolean userConfirmed) {
        ActiveOrder order = _app.getCurrentOrder().getValue();
        if (order == null) {
            return;
        }

        Settings settings = _app.getCompanySettings().getValue();
        int rating = 0;
        // showRateClientScreen may have pointed seekBar at the bar inside the inserted rating
        // view, so the progress can come from that bar.
        if (settings.isNeedClientRating()) {
            rating = seekBar.getProgress();
        }

        // Блокируем обе кнопки, чтобы избежать повторных нажатий
        _finish.setEnabled(false);
        // The buttons are disabled before the request and enabled again only in the NextOnUI
        // callback.
        _finishConfirmed.setEnabled(false);
        
        Objects.PayType paymentType = order.payType();
        
        // Переменные для передачи в метод finish
        boolean confirmCashPayment = userConfirmed;
        // This path never sets needBankTransfer to true. The bank-transfer finish goes through
        // completeOrderWithRating, which passes true in that position.
        boolean needBankTransfer = false;
        
        // Outcomes: BANK_TRANSFER with userConfirmed opens the rating step. BANK_TRANSFER without
        // it sends confirm false. CASH, TERMINAL and COUPON pass userConfirmed through, and every
        // other type sends false.
        if (paymentType == Objects.PayType.BANK_TRANSFER) {
            if (userConfirmed) {
                // Для BANK_TRANSFER: показываем экран с оценкой клиента
                showRateClientScreen();
                // Returning here leaves _finish and _finishConfirmed disabled.
                // showRateClientScreen hides _finishConfirmed and enables _finish again for the
                // rating tap.
                return;
            }
            confirmCashPayment = false;
        } else if (paymentType != Objects.PayType.CASH
                && paymentType != Objects.PayType.TERMINAL
                && paymentType != Objects.PayType.COUPON) {
            // Подтверждение оплаты передается только для CASH, TERMINAL и COUPON
            confirmCashPayment = false;
        }
        
        // Завершаем заказ с рейтингом и нужными параметрами
        _tryAgain.setEnabled(false);
        // _tryAgain is disabled only after the bank-transfer branch, so an early return from that
        // branch leaves it untouched.
        order.finish(rating, confirmCashPayment, needBankTransfer).NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
            @Override
            protected Void run(TaskResult<Void> complete) throws Exception {
                // Разблокируем кнопки после завершения обработки
                _finish.setEnabled(true);
                _finishConfirmed.setEnabled(true);
                _tryAgain.setEnabled(true);
                return null;
            }
        });
    }
    
    /**
     * Переключается на экран оценки клиента
     */
    private void showRateClientScreen() {
        // Turns the payment block into a rating step for a bank-transfer order. It hides the bank
        // component and the confirm buttons, shows a heart SeekBar between the block's title and
        // message, and rebinds _finish so the next tap finishes with that rating as a bank
        // transfer. Any exception is logged and the order is finished at once with rating 50.
        try {
            ActiveOrder order = _app.getCurrentOrder().getValue();
            if (order != null) {
                // Скрываем компонент безналичного расчета
                showOrderPartNeedBankTransfer(false);
                
                // Сначала скрываем кнопки, которые должны быть неактивны на экране оценки
                _finishConfirmed.setVisibility(View.GONE);
                if (_finishCashInstead != null) {
                    _finishCashInstead.setVisibility(View.GONE);
                }
                
                // Активируем режим оценки непосредственно в подложке _needcash_block
                if (_needcash_block != null && _needcash_block instanceof ViewGroup) {
                    // Делаем блок видимым
                    _needcash_block.setVisibility(View.VISIBLE);
                    
                    // Преобразуем View в ViewGroup для доступа к дочерним элементам
                    ViewGroup contentBlock = (ViewGroup) _needcash_block;
                    
                    // Изменяем текст заголовка
                    if (_needcash_title != null) {
                        // The block's existing title and message views are reused for the rating
                        // prompt.
                        _needcash_title.setText(getString(R.string.make_client_rating));
                    }
                    
                    // Проверяем, включен ли вложенный элемент emotion
                    View emotionContainer = contentBlock.findViewById(R.id.emotion);
                    
                    // An existing emotion view is made visible and reused; otherwise the rating
                    // layout is inflated and inserted.
                    if (emotionContainer != null) {
                        // Если контейнер emotion уже существует, делаем его видимым
                        emotionContainer.setVisibility(View.VISIBLE);
                        Log.d("FinishOrderView", "Существующий emotion контейнер сделан видимым");
                        
                        // Проверим наличие SeekBar для рейтинга
                        seekBar = emotionContainer.findViewById(R.id.seekBarHearts);
                        if (seekBar != null) {
                            initSeek();
                        }
                    } else {
                        // Создаем контейнер emotion программно
                        LayoutInflater inflater = LayoutInflater.from(getContext());
                        // Inflated with the block as parent but not attached, so its layout params
                        // match the block's type. It is then added at a chosen index.
                        View emotionView = inflater.inflate(R.layout.order_part_rating, contentBlock, false);
                        
                        // Находим индекс, куда вставить элемент emotion - между заголовком и описанием
                        int titleIndex = -1;
                        int descIndex = -1;
                        
                        // Only direct children are scanned, so the title and message are found
                        // only if they are direct children of the block.
                        for (int i = 0; i < contentBlock.getChildCount(); i++) {
                            View child = contentBlock.getChildAt(i);
                            if (child == _needcash_title) titleIndex = i;
                            if (child == _needcash_value) descIndex = i;
                        }
                        
                        // Если нашли оба элемента, вставляем между ними
                        if (titleIndex != -1 && descIndex != -1 && titleIndex < descIndex) {
                            // Inserting at titleIndex + 1 puts the rating right after the title:
                            // with the title at 0 and the message at 1, the rating becomes child 1
                            // and the message moves to 2.
                            contentBlock.addView(emotionView, titleIndex + 1);
                            Log.d("FinishOrderView", "Новый emotion контейнер добавлен между заголовком и описанием");
                            
                            // Инициализируем seekBar
                            seekBar = emotionView.findViewById(R.id.seekBarHearts);
                            if (seekBar != null) {
                                initSeek();
                            }
                        } else {
                            // В случае проблем с поиском места добавляем перед описанием
                            int descIdx = contentBlock.indexOfChild(_needcash_value);
                            contentBlock.addView(emotionView, descIdx);
                            Log.d("FinishOrderView", "Новый emotion контейнер добавлен перед описанием");
                            
                            // Инициализируем seekBar
                            seekBar = emotionView.findViewById(R.id.seekBarHearts);
                            if (seekBar != null) {
                                initSeek();
                            }
                        }
                    }
                    
                    // Изменяем текст описания
                    if (_needcash_value != null) {
                        _needcash_value.setText(getString(R.string.rate_your_ride));
                    }
                    
                    // Настраиваем кнопку завершения для завершения заказа с оценкой
                    if (_finish != null) {
                        _finish.setVisibility(View.VISIBLE);
                        // finishOrder disabled _finish before calling this method, so it has to be
                        // enabled again for the rating tap to register.
                        _finish.setEnabled(true); // Включаем кнопку, она должна быть активна на экране оценки
                        
                        // Обновляем обработчик для завершения заказа с рейтингом
                        _finish.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int rating = 0;
                                if (seekBar != null) {
                                    rating = seekBar.getProgress();
                                    Log.d("FinishOrderView", "Выбран рейтинг: " + rating);
                                }
                                
                                // Завершаем заказ с указанием BANK_TRANSFER
                                completeOrderWithRating(rating, true);
                            }
                        });
                    }
                } else {
                    Log.e("FinishOrderView", "_needcash_block не найден или не является ViewGroup");
                }
            }
        } catch (Exception e) {
            // The fallback rating 50 goes through completeOrderWithRating, which sends the
            // bank-transfer flag as true.
            Log.e("FinishOrderView", "Ошибка при отображении экрана оценки клиента: " + e.getMessage(), e);
            // Пытаемся завершить заказ с базовой оценкой в случае ошибки
            completeOrderWithRating(50, true);
        }
    }
    
    /**
     * Завершает заказ с указанным рейтингом
     */
    private void completeOrderWithRating(int rating, boolean isBankTransfer) {
        // Finishes the order with the given rating, no cash confirmation, and isBankTransfer as
        // the third flag. Only _finish is guarded against repeat taps. Does nothing when there is
        // no current order.
        ActiveOrder order = _app.getCurrentOrder().getValue();
        if (order == null) {
            return;
        }
        
        // Блокируем кнопку
        if (_finish != null) {
            _finish.setEnabled(false);
        }
        
        // Завершаем заказ с рейтингом
        order.finish(rating, false, isBankTransfer).NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
            @Override
            protected Void run(TaskResult<Void> complete) throws Exception {
                // Разблокируем кнопку
                if (_finish != null) {
                    _finish.setEnabled(true);
                }
                return null;
            }
        });
    }

    /**
     * Finishes an order as paid in cash. It uses the same rating rule as finishOrder, with
     * confirmation true and the bank-transfer flag false. The two buttons of the bank-transfer
     * layout stay disabled until the callback runs.
     */
    private void finishOrderWithCash() {
        ActiveOrder order = _app.getCurrentOrder().getValue();
        if (order == null) {
            return;
        }

        Settings settings = _app.getCompanySettings().getValue();
        int rating = 0;
        if (settings.isNeedClientRating()) {
            rating = seekBar.getProgress();
        }

        // Блокируем кнопки, чтобы избежать повторных нажатий
        _finishConfirmed.setEnabled(false);
        _finishCashInstead.setEnabled(false);
        
        // Завершаем заказ с подтверждением оплаты наличными
        order.finish(rating, true, false).NextOnUI(new TaskRunnable<TaskResult<Void>, Void>() {
            @Override
            protected Void run(TaskResult<Void> complete) throws Exception {
                // Разблокируем кнопки после завершения обработки
                _finishConfirmed.setEnabled(true);
                _finishCashInstead.setEnabled(true);
                return null;
            }
        });
    }

    /**
     * Sets up the heart rating SeekBar: visibility from company settings, three looping heart
     * animations cut from sprite strips, and a listener that snaps each release to the left end,
     * the right end or the middle with a stepwise animation. Runs from init and again each time
     * showRateClientScreen rebinds seekBar. Each call decodes the bitmaps again and installs a new
     * listener with its own Handler and runnable slots.
     */
    private void initSeek() {
        ctx = getActivity();
        // Created on the calling thread, which is the UI thread here, so every step runnable runs
        // there and can change the bar.
        final Handler customHandler = new Handler();

        // One-element arrays let the anonymous listener store runnables that onStartTrackingTouch
        // can later remove. A plain local variable could not be reassigned from the inner class.
        final Runnable[] toLeftEnd = new Runnable[1]; // Move to the left end
        final Runnable[] toRightEnd = new Runnable[1]; // Move to the right end
        final Runnable[] toMiddle = new Runnable[1]; // Move to the middle
        final Runnable[] update = new Runnable[1];
        final Runnable[] dontclick = new Runnable[1]; // Avoid fast clicking

        // Настройка видимости seekBar в соответствии с настройками компании
        Settings settings = TaxiSoftApp.getApp(this).getCompanySettings().getValue();
        if (settings.isNeedClientRating()) {
            seekBar.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the bar's space in the layout, which GONE would not.
            seekBar.setVisibility(View.INVISIBLE);
        }

        // The static thumb frames come from ratingSpriteSheet; the three separate strips feed only
        // the animations.
        ratingSpriteSheet = BitmapFactory.decodeResource(getResources(), R.drawable.rating_anim_src);
        heartNegative = BitmapFactory.decodeResource(getResources(), R.drawable.rating_anim_src_negative);
        heartNetral = BitmapFactory.decodeResource(getResources(), R.drawable.rating_anim_src_netral);
        heartPositive = BitmapFactory.decodeResource(getResources(), R.drawable.rating_anim_src_positive);

        heartAnimationNegative = new AnimationDrawable();
        heartAnimationNetral = new AnimationDrawable();
        heartAnimationPositive = new AnimationDrawable();

        heartAnimationNegative.setOneShot(false);
        heartAnimationNetral.setOneShot(false);
        heartAnimationPositive.setOneShot(false);

        // Adding separate images in the negative, neutral and positive animation
        for (int i = 0; i < 30; i++) {
            // Each strip becomes 30 square frames whose side equals the strip height, shown 50 ms
            // each, so one loop lasts 1.5 s. A strip 40 px high must be at least 1200 px wide, or
            // createBitmap throws.
            heartAnimationNegative.addFrame(
                    new BitmapDrawable(getResources(), Bitmap.createBitmap(heartNegative, i * heartNegative.getHeight(), 0, heartNegative.getHeight(), heartNegative.getHeight())), 50);
            heartAnimationNetral.addFrame(
                    new BitmapDrawable(getResources(), Bitmap.createBitmap(heartNetral, i * heartNetral.getHeight(), 0, heartNetral.getHeight(), heartNetral.getHeight())), 50);
            heartAnimationPositive.addFrame(
                    new BitmapDrawable(getResources(), Bitmap.createBitmap(heartPositive, i * heartPositive.getHeight(), 0, heartPositive.getHeight(), heartPositive.getHeight())), 50);
        }

        // The neutral animation is the first thumb. The first progress change replaces it with a
        // static frame.
        seekBar.setThumb(heartAnimationNetral);

        // Start the neutral animation
        if (!heartAnimationNetral.isRunning()) {
            // setVisible(true, true) restarts the frames from the first one before start().
            heartAnimationNetral.setVisible(true, true);
            heartAnimationNetral.start();
        }

        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    // Handles a release. It picks the stop from the release position and animates
                    // the bar there from previousProgress. Positions up to a quarter of the max go
                    // to 0, positions from three quarters go to the max, and the rest go to the
                    // middle: with max 100, 20 goes left, 80 goes right, and 40 or 60 go to 50.
                    // The bar is then disabled for 400 ms.
                    public void onStopTrackingTouch(SeekBar bar) {
                        one = true;
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                        // A touch held longer than 15 ms counts as a drag, and the move starts
                        // from the release point. A shorter tap keeps the older previousProgress,
                        // so the bar jumps back there and travels to the stop from it.
                        if (clickDuration > 15 || count > 1) {
                            previousProgress = bar.getProgress();
                        }
                        currentProgress = bar.getProgress();
                        maxProgress = bar.getMax();
                        mediumProgress = maxProgress / 2;

                        if (currentProgress <= mediumProgress / 2) {
                            // Setting the starting position first makes the steps that follow show
                            // as motion instead of a jump to the stop.
                            bar.setProgress(previousProgress);

                            toLeftEnd[0] =
                                    new Runnable() { // Step by step to the left end
                                        @Override
                                        public void run() {
                                            // Steps of 2 from even values and 1 from odd ones keep
                                            // the bar on even numbers: 37 goes 36, 34, and so on
                                            // down to 0.
                                            if (bar.getProgress() > 0) {
                                                if (bar.getProgress() % 2 == 0) {
                                                    bar.setProgress(bar.getProgress() - 2);
                                                } else {
                                                    bar.setProgress(bar.getProgress() - 1);
                                                }
                                            } else if (one) {
                                                // First tick at 0: clearing one stops the reposting
                                                // after this tick and keeps the shake from
                                                // repeating.
                                                one = false;
                                                animCycle =
                                                        AnimationUtils.loadAnimation(ctx,
                                                                R.anim.cycle_to_left); // Shake animation when the end is reached
                                                bar.startAnimation(animCycle);
                                                // This starts the negative heart animation drawable,
                                                // which is not the bar's thumb at this point. The
                                                // next progress change stops it.
                                                if (!(heartAnimationNegative.isRunning())) {
                                                    heartAnimationNegative.setVisible(true, true);
                                                    heartAnimationNegative.start();
                                                }
                                            }
                                            // Keeps previousProgress on the bar's actual position,
                                            // so a tap during a move restarts from where the bar
                                            // stands.
                                            previousProgress = bar.getProgress();
                                            // The runnable posts itself again every 8 ms until
                                            // the end is reached. The flag `one` limits the shake
                                            // and the animation start to the first tick at the
                                            // end, which is also the last tick.
                                            if (one) {
                                                customHandler.postDelayed(this, 8);
                                            }
                                        }
                                    };
                            // The first tick runs after 8 ms, and each tick then reposts itself
                            // every 8 ms. Moving 50 units in steps of 2 takes about 25 ticks,
                            // roughly 200 ms.
                            customHandler.postDelayed(toLeftEnd[0], 8);
                        }

                        else if (currentProgress >= mediumProgress * 1.5) {
                            bar.setProgress(previousProgress);

                            toRightEnd[0] =
                                    new Runnable() { // Step by step to the right end
                                        @Override
                                        public void run() {
                                            // Same stepping toward maxProgress: with max 100, 77
                                            // goes 78, 80, and so on up to 100.
                                            if (bar.getProgress() < maxProgress) {
                                                if (bar.getProgress() % 2 == 0) {
                                                    bar.setProgress(bar.getProgress() + 2);
                                                } else {
                                                    bar.setProgress(bar.getProgress() + 1);
                                                }
                                            } else if (one) {
                                                // One shake at the right end, after which the
                                                // positive heart animation drawable starts.
                                                one = false;
                                                animCycle = AnimationUtils.loadAnimation(ctx, R.anim.cycle_to_right);
                                                bar.startAnimation(animCycle);
                                                if (!(heartAnimationPositive.isRunning())) {
                                                    heartAnimationPositive.setVisible(true, true);
                                                    heartAnimationPositive.start();
                                                }
                                            }
                                            previousProgress = bar.getProgress();
                                            if (one) {
                                                customHandler.postDelayed(this, 8);
                                            }
                                        }
                                    };
                            customHandler.postDelayed(toRightEnd[0], 8);
                        }

                        else if (currentProgress <= mediumProgress && currentProgress >= mediumProgress && !(currentProgress == mediumProgress)) {
                            bar.setProgress(mediumProgress);
                        } else {
                            // Middle case. The direction depends on which side of the midpoint
                            // previousProgress lies, and neither runnable is assigned here when it
                            // is already at the midpoint.
                            bar.setProgress(previousProgress);

                            if (previousProgress < mediumProgress) {
                                toMiddle[0] =
                                        new Runnable() { // Step by step up to the middle
                                            @Override
                                            public void run() {
                                                // Climbs to the midpoint: with max 100 and a start
                                                // at 30, the steps run 32, 34, and so on up to 50.
                                                if (bar.getProgress() < mediumProgress) {
                                                    if (bar.getProgress() % 2 == 0) {
                                                        bar.setProgress(bar.getProgress() + 2);
                                                    } else {
                                                        bar.setProgress(bar.getProgress() + 1);
                                                    }
                                                } else if (one) {
                                                    one = false;
                                                    animCycle = AnimationUtils.loadAnimation(ctx, R.anim.cycle_to_right);
                                                    bar.startAnimation(animCycle);
                                                    if (!(heartAnimationNetral.isRunning())) {
                                                        heartAnimationNetral.setVisible(true, true);
                                                        heartAnimationNetral.start();
                                                    }
                                                }
                                                previousProgress = bar.getProgress();
                                                if (one) {
                                                    customHandler.postDelayed(this, 8);
                                                }
                                            }
                                        };
                            }

                            if (previousProgress > mediumProgress) {
                                toMiddle[0] =
                                        new Runnable() { // Step by step down to the middle
                                            @Override
                                            public void run() {
                                                // Descends to the midpoint: from 71 the steps run
                                                // 70, 68, and so on down to 50.
                                                if (bar.getProgress() > mediumProgress) {
                                                    if (bar.getProgress() % 2 == 0) {
                                                        bar.setProgress(bar.getProgress() - 2);
                                                    } else {
                                                        bar.setProgress(bar.getProgress() - 1);
                                                    }
                                                } else if (one) {
                                                    one = false;
                                                    animCycle = AnimationUtils.loadAnimation(ctx, R.anim.cycle_to_left);
                                                    bar.startAnimation(animCycle);
                                                    if (!(heartAnimationNetral.isRunning())) {
                                                        heartAnimationNetral.setVisible(true, true);
                                                        heartAnimationNetral.start();
                                                    }
                                                }
                                                previousProgress = bar.getProgress();
                                                if (one) {
                                                    customHandler.postDelayed(this, 8);
                                                }
                                            }
                                        };
                            }
                            // toMiddle[0] is posted whether it was just assigned or still holds
                            // what it held before.
                            customHandler.postDelayed(toMiddle[0], 8);
                        }

                        // Reset to the midpoint at once. The running step runnable overwrites it
                        // on its first tick with the bar's actual position.
                        previousProgress = mediumProgress;
                        dontclick[0] =
                                new Runnable() { // Avoid fast clicking
                                    @Override
                                    public void run() {
                                        bar.setEnabled(true);
                                    }
                                };
                        // Disabling the bar for 400 ms ignores new touches while a move starts;
                        // dontclick enables it again.
                        bar.setEnabled(false);
                        customHandler.postDelayed(dontclick[0], 400);
                    }

                    // A new touch removes every pending step and re-enable runnable, stops the
                    // shake animation, and records the touch-down time for the tap test on
                    // release.
                    public void onStartTrackingTouch(SeekBar bar) {
                        count = 0;
                        customHandler.removeCallbacks(toLeftEnd[0]);
                        customHandler.removeCallbacks(toRightEnd[0]);
                        customHandler.removeCallbacks(toMiddle[0]);
                        customHandler.removeCallbacks(update[0]);
                        customHandler.removeCallbacks(dontclick[0]);
                        startClickTime = Calendar.getInstance().getTimeInMillis();
                        bar.clearAnimation();
                    }

                    // Runs on every progress change, whether from the user or from a step
                    // runnable. It stops all three heart animations and swaps in the static sprite
                    // frame for the new position as the thumb.
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (heartAnimationNegative.isRunning()) {
                            heartAnimationNegative.stop();
                            heartAnimationNegative.setVisible(false, false);
                        }
                        if (heartAnimationNetral.isRunning()) {
                            heartAnimationNetral.stop();
                            heartAnimationNetral.setVisible(false, false);
                        }
                        if (heartAnimationPositive.isRunning()) {
                            heartAnimationPositive.stop();
                            heartAnimationPositive.setVisible(false, false);
                        }

                        // The raw progress is replaced just below by a frame index, so
                        // currentProgress holds an index and not a position after this listener
                        // runs.
                        currentProgress = progress;
                        maxProgress = bar.getMax();
                        mediumProgress = maxProgress / 2;

                        // This rounds progress to the nearest multiple of 5 and uses it as a frame
                        // index: 12 gives 2 and 13 gives 3. The index is capped at 19, so 98..100
                        // also give 19, and ratingSpriteSheet must hold at least 20 frames.
                        if (progress % 5 < 3) {
                            currentProgress = progress / 5;
                        } else {
                            currentProgress = currentProgress / 5 + 1;
                        }

                        if (currentProgress > 19) {
                            currentProgress = 19;
                        }

                        Log.e("progress", "p=" + currentProgress);

                        // ratingSpriteSheet is a horizontal strip of square frames whose side equals the bitmap
                        // height. Frame n starts at x = n * height; with a height of 100, frame 3
                        // covers x 300..400. A strip narrower than 20 frames makes
                        // Bitmap.createBitmap throw IllegalArgumentException.
                        currentThumbBitmap =
                                Bitmap.createBitmap(ratingSpriteSheet, currentProgress * ratingSpriteSheet.getHeight(), 0,
                                                ratingSpriteSheet.getHeight(), ratingSpriteSheet.getHeight());

                        // mutate() gives the thumb its own drawable state instead of one shared
                        // through the bitmap's constant state.
                        bar.setThumb(new BitmapDrawable(getResources(), currentThumbBitmap).mutate());
                    }
                });
    }

    @Override
    public boolean onClick() {
        return false;
    }

    @Override
    public void onMarkerClick(MapPin mapPin) {
        // NOP
    }

    @Override
    public void onTrackingClick() {

    }

    @Override
    public void afterInit() {

    }

    @Override
    public void onExternalNavigatorClick() {

    }
    
    /**
     * Обрабатывает данные о банковском переводе и обновляет компонент
     * @param order текущий активный заказ
     */
    private void processBankTransfer(ActiveOrder order) {
        // Показываем компонент BANK_TRANSFER сразу
        showOrderPartNeedBankTransfer(true);
    }
    
    /**
     * Принудительно отображает контейнер банковского перевода
     */
    private void forceBankTransferVisible() {
        Log.d("FinishOrderView", "Принудительно отображаем банковский контейнер");
        
        // Убеждаемся, что компонент создан и добавлен
        showOrderPartNeedBankTransfer(true);
    }
    
    /**
     * Показывает или скрывает блок с текстом "Вам надо взять" и суммой
     * @param show true для отображения блока, false для скрытия
     */
    private void showNeedcash(boolean show) {
        // A null block is skipped, so calls made before init has found it do nothing.
        if (_needcash_block != null) {
            // Прямо устанавливаем видимость блока без использования анимаций
            _needcash_block.setVisibility(show ? View.VISIBLE : View.GONE);
            
            Log.d("FinishOrderView", "Установлена видимость блока наличных: " + (show ? "VISIBLE" : "GONE"));
        }
    }

    /**
     * Показывает или скрывает компонент безналичного банковского перевода
     * @param show true для отображения компонента, false для скрытия
     */
    private void showOrderPartNeedBankTransfer(boolean show) {
        // Creates the bank-transfer component on first use. Otherwise it removes any views found
        // under the bank_info_container and qr_link_text resource ids. It then applies visibility
        // and, when the component is shown, reloads bank data. Any exception is logged and
        // swallowed, leaving the component as it was.
        try {
            Log.d("FinishOrderView", "showOrderPartNeedBankTransfer: " + show);
            
            // Если компонент еще не создан, создаем его программно
            if (_orderPartNeedBankTransfer == null) {
                // getView() is null before onCreateView returns and after the view is destroyed.
                // The component is then not created, and a later call tries again because the
                // field is still null.
                View currentView = getView();
                if (currentView == null) {
                    Log.e("FinishOrderView", "Представление не найдено");
                    return;
                }
                
                // Находим контейнер для вставки нашего компонента
                ViewGroup container = currentView.findViewById(R.id.order_info);
                if (container == null) {
                    Log.e("FinishOrderView", "Контейнер order_info не найден");
                    return;
                }
                
                // Создаем и настраиваем компонент
                LayoutInflater inflater = LayoutInflater.from(getContext());
                
                // Looked up by name at runtime. getIdentifier returns 0 when no such layout
                // exists, which ends the method with nothing created.
                int layoutResId = getResourceId("order_part_need_bank_transfer", "layout");
                if (layoutResId == 0) {
                    Log.e("FinishOrderView", "Не найден ресурс order_part_need_bank_transfer");
                    return;
                }
                
                // The container supplies only layout params here. The view is attached below,
                // after its texts are filled.
                _orderPartNeedBankTransfer = inflater.inflate(layoutResId, container, false);
                // Инициализируем переменные банковского перевода из макета
                initBankTransferComponents(_orderPartNeedBankTransfer);
                
                container.addView(_orderPartNeedBankTransfer);
                
                Log.d("FinishOrderView", "Компонент банковского перевода создан и добавлен");
            } else {
                // Удаляем элементы, созданные ранее, чтобы пересоздать их при обновлении
                LinearLayout bankInfoContainer = _orderPartNeedBankTransfer.findViewById(getResourceId("bank_info_container", "id"));
                if (bankInfoContainer != null) {
                    ViewGroup parent = (ViewGroup) bankInfoContainer.getParent();
                    if (parent != null) {
                        parent.removeView(bankInfoContainer);
                        Log.d("FinishOrderView", "Удален существующий bank_info_container");
                    }
                }
                
                TextView qrLinkText = _orderPartNeedBankTransfer.findViewById(getResourceId("qr_link_text", "id"));
                if (qrLinkText != null) {
                    ViewGroup parent = (ViewGroup) qrLinkText.getParent();
                    if (parent != null) {
                        parent.removeView(qrLinkText);
                        Log.d("FinishOrderView", "Удален существующий qr_link_text");
                    }
                }
            }
            
            // Also applies to a component created earlier, so a hidden component comes back when
            // show is true.
            _orderPartNeedBankTransfer.setVisibility(show ? View.VISIBLE : View.GONE);
            Log.d("FinishOrderView", "Установлена видимость компонента: " + (show ? "VISIBLE" : "GONE"));
            
            // Если компонент отображается, обновляем данные о банках
            if (show) {
                // Each show fetches banks again, so every updateInfo call for a bank-transfer
                // order rebuilds the bank UI.
                updateBankTransferData();
            }
        } catch (Exception e) {
            Log.e("FinishOrderView", "Ошибка при отображении компонента банковского перевода", e);
        }
    }
    
    /**
     * Инициализирует ссылки на компоненты банковского перевода из макета
     * @param bankTransferComponent корневой View компонента банковского перевода
     */
    private void initBankTransferComponents(View bankTransferComponent) {
        // Fills the fixed parts of the newly inflated component: the top margin of the price
        // container, the price with the currency sign first, and an instruction text.
        // updateOrderPriceAndPaymentMethod later rewrites the same price field with the sign last.
        try {
            // Находим TextView для отображения суммы заказа
            TextView orderValue = bankTransferComponent.findViewById(getResourceId("order_price_value", "id"));
            
            // Находим TextView для инструкции по безналичному переводу
            TextView paymentMethodText = bankTransferComponent.findViewById(getResourceId("order_payment_method", "id"));
            
            // Находим контейнер стоимости заказа и добавляем ему отступ
            View priceContainer = bankTransferComponent.findViewById(getResourceId("order_price_container", "id"));
            if (priceContainer != null) {
                // The cast requires the price container to sit in a LinearLayout. Any other parent
                // throws ClassCastException, which the catch below logs, skipping the rest of this
                // method.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) priceContainer.getLayoutParams();
                if (params != null) {
                    // (int)(4 × density): 4 px at density 1.0 and 12 px at density 3.0.
                    params.topMargin = dpToPx(4); // Отступ сверху 4dp
                    priceContainer.setLayoutParams(params);
                }
            }
            
            // Устанавливаем значение стоимости заказа и инструкцию
            ActiveOrder order = _app.getCurrentOrder().getValue();
            if (order != null) {
                // Устанавливаем значение стоимости
                if (orderValue != null) {
                    // The currency sign comes first, followed by the price as formatted by
                    // OrderUtils.formatPrice.
                    orderValue.setText(order.getRate().currency().sign() + " " + OrderUtils.formatPrice(order.getPrice()));
                }
                
                // Устанавливаем инструкцию по переводу
                if (paymentMethodText != null) {
                    // A fixed text set on every creation; for several banks, updateBanksUI later
                    // replaces it with a string resource.
                    paymentMethodText.setText("Выберите счет на который клиент готов перевести средства и покажите ему QR код");
                }
            }
        } catch (Exception e) {
            Log.e("FinishOrderView", "Ошибка при инициализации компонентов банковского перевода", e);
        }
    }
    
    /**
     * Обновляет данные о банках для компонента банковского перевода
     */
    private void updateBankTransferData() {
        try {
            // Failures here are logged and do not reach showOrderPartNeedBankTransfer's own catch.
            fetchRealBankData();
        } catch (Exception e) {
            Log.e("FinishOrderView", "Ошибка при обновлении данных банковского перевода", e);
        }
    }
    
    /**
     * Получает реальные данные о банках для текущего заказа
     */
    private void fetchRealBankData() {
        // Collects the driver's banks from the first source that yields any and passes them to
        // updateBanksUI as BankData. The sources are tried in order: a getBanks method on
        // ActiveOrder found by reflection, the BankManager of the TaxiCore read from the app's
        // _core field, then TaxiCore.getBanks(). When the protobuf result is also missing or
        // empty, updateBanksUI is not called and the bank UI keeps its earlier contents.
        try {
            Log.d("FinishOrderView", "Запрос реальных данных о банках для текущего заказа");
            
            // Проверим рабочую смену и получим ее ID
            checkAndLogWorkday();
            
            // Получаем текущий заказ
            ActiveOrder currentOrder = _app.getCurrentOrder().getValue();
            if (currentOrder == null) {
                Log.e("FinishOrderView", "Текущий заказ равен null, не удалось получить данные о банках");
                return;
            }
            
            Packages.Banks banks = null;
            try {
                // попытка 1: прямо из ActiveOrder через рефлексию, если метод существует
                try {
                    // getMethod throws NoSuchMethodException when ActiveOrder has no public
                    // getBanks. The inner catch turns that into a debug log, and the next source
                    // is tried.
                    Method getBanksMethod = currentOrder.getClass().getMethod("getBanks");
                    if (getBanksMethod != null) {
                        banks = (Packages.Banks) getBanksMethod.invoke(currentOrder);
                        Log.d("FinishOrderView", "Получены банки из ActiveOrder");
                    }
                } catch (Exception e) {
                    Log.d("FinishOrderView", "ActiveOrder не имеет метода getBanks: " + e.getMessage());
                }
                
                // попытка 2: через BankManager
                if (banks == null && _app.getCoreState() != TaxiSoftApp.CORE_STATE_NOT_CONNECTED) {
                    // The second source is skipped while the app reports CORE_STATE_NOT_CONNECTED.
                    Log.d("FinishOrderView", "Пытаемся получить банки через BankManager");
                    try {
                        // getDeclaredField sees only fields declared on the app's runtime class
                        // itself, not inherited ones. If the field is absent, the exception is
                        // logged and banks stays null.
                        Field coreField = _app.getClass().getDeclaredField("_core");
                        coreField.setAccessible(true);
                        TaxiCore core = (TaxiCore) coreField.get(_app);
                        if (core != null) {
                            BankManager bankManager = core.getBankManager();
                            // When BankManager has banks, its list wins, and the method returns
                            // without consulting TaxiCore.getBanks().
                            if (bankManager.hasBanks()) {
                                List<Bank> managedBanks = bankManager.getBanks();
                                Log.d("FinishOrderView", "Получены банки из BankManager: " + managedBanks.size());
                                
                                // конвертируем в обобщенный формат для отображения
                                List<BankData> bankList = new ArrayList<>();
                                for (Bank bank : managedBanks) {
                                    BankData bankData = new BankData(
                                        bank.getBankId(),
                                        bank.getBankName(),
                                        bank.getBankNumber(),
                                        bank.getBankImageUrl(),
                                        bank.getCurrencyCode(),
                                        bank.getCurrencySign(),
                                        bank.getLinkWorkerBank()
                                    );
                                    bankList.add(bankData);
                                    Log.d("FinishOrderView", "Добавлен банк из BankManager: " + bankData.bankName + " (ID: " + bankData.bankId + ")");
                                }
                                
                                // отображаем банки и выходим
                                updateBanksUI(bankList);
                                return;
                            } else {
                                // пробуем получить банки через core старым методом
                                banks = core.getBanks();
                                if (banks != null && banks.getBankItemsCount() > 0) {
                                    Log.d("FinishOrderView", "Получены банки из TaxiCore: " + banks.getBankItemsCount());
                                } else {
                                    Log.d("FinishOrderView", "TaxiCore.getBanks() вернул пустой результат");
                                }
                            }
                        } else {
                            Log.d("FinishOrderView", "TaxiCore отсутствует в приложении");
                        }
                    } catch (Exception e) {
                        Log.e("FinishOrderView", "Ошибка при получении банков через BankManager: " + e.getMessage(), e);
                    }
                }
                
                // A Banks result from either the reflected ActiveOrder method or the TaxiCore
                // fallback ends up here. An empty message counts as no data.
                if (banks != null && banks.getBankItemsCount() > 0) {
                    Log.d("FinishOrderView", "Получены банки: " + banks.getBankItemsCount() );
                    
                    // преобразуем Protobuf объекты в обобщенный формат для отображения
                    List<BankData> bankList = new ArrayList<>();
                    
                    for (Packages.Bank protoBank : banks.getBankItemsList()) {
                        // Optional protobuf fields that are absent become empty strings, so the
                        // string fields of BankData from this path are never null. bankId is read
                        // without a presence check.
                        String bankName = protoBank.hasBankName() ? protoBank.getBankName() : "";
                        String bankNumber = protoBank.hasBankNumber() ? protoBank.getBankNumber() : "";
                        String currencyCode = protoBank.hasCurrencyCode() ? protoBank.getCurrencyCode() : "";
                        String currencySign = protoBank.hasCurrencySign() ? protoBank.getCurrencySign() : "";
                        String linkWorkerBank = protoBank.hasLinkWorkerBank() ? protoBank.getLinkWorkerBank() : "";
                        String bankImageUrl = protoBank.hasBankImageUrl() ? protoBank.getBankImageUrl() : "";
                        
                        BankData bank = new BankData(
                            protoBank.getBankId(),
                            bankName,
                            bankNumber,
                            bankImageUrl,
                            currencyCode,
                            currencySign,
                            linkWorkerBank
                        );
                        bankList.add(bank);
                        Log.d("FinishOrderView", "Добавлен банк: " + bankName + " (ID: " + protoBank.getBankId() + ")");
                    }
                    
                    // отображаем обновленный UI с данными
                    updateBanksUI(bankList);
                    // Returning here skips the no-data log below.
                    return;
                } else {
                    Log.d("FinishOrderView", "Не удалось получить реальные данные о банках");
                }
            } catch (Exception e) {
                Log.e("FinishOrderView", "Ошибка при получении банков: " + e.getMessage(), e);
            }
        } catch (Exception e) {
            Log.e("FinishOrderView", "Общая ошибка при получении данных о банках", e);
        }
    }
    
    /**
     * Получает данные о банках
     */
    private void fetchBankData() {
        try {
            Log.d("FinishOrderView", "Запрос данных о банках от сервера");
            
            fetchRealBankData();
            
        } catch (Exception e) {
            Log.e("FinishOrderView", "Ошибка при получении данных о банках", e);
        }
    }
    
    /**
     * Создает пустой список банков
     * @return пустой список банков
     */
    private List<BankData> getExampleBankData() {
        return new ArrayList<>();
    }
    
    /**
     * Внутренний класс для временного хранения данных о банке
     */
    private class BankData {
        /**
         * Holder for one bank account, filled from either a BankManager Bank or a protobuf Bank.
         * Values from the BankManager path are copied as returned.
         */
        int bankId;
        String bankName;
        /**
         * bankNumber is the full account string; the helpers below mask it for display.
         */
        String bankNumber;
        String bankImageUrl;
        String currencyCode;
        String currencySign;
        /**
         * linkWorkerBank is the text encoded into the QR code and shown under it.
         */
        String linkWorkerBank;
        
        public BankData(int bankId, String bankName, String bankNumber, String bankImageUrl, String currencyCode, String currencySign, String linkWorkerBank) {
            this.bankId = bankId;
            this.bankName = bankName;
            this.bankNumber = bankNumber;
            this.bankImageUrl = bankImageUrl;
            this.currencyCode = currencyCode;
            this.currencySign = currencySign;
            this.linkWorkerBank = linkWorkerBank;
        }
        
        /**
         * Возвращает первые 6 цифр номера счета
         * @return первые 6 цифр номера счета
         */
        public String getFirst6Digits() {
            // '1234567890' gives '123456'. A shorter string comes back whole, and null gives an
            // empty string.
            return bankNumber != null && bankNumber.length() >= 6 ? 
                   bankNumber.substring(0, 6) : (bankNumber != null ? bankNumber : "");
        }
        
        /**
         * Возвращает последние 4 цифры номера счета
         * @return последние 4 цифры номера счета
         */
        public String getLast4Digits() {
            // '1234567890' gives '7890'. Anything shorter than 4 characters gives an empty string.
            return bankNumber != null && bankNumber.length() >= 4 ? 
                   bankNumber.substring(bankNumber.length() - 4) : "";
        }
        
        /**
         * Возвращает сокращенный номер счета: первые 6 цифр, •••• и последние 4 цифры
         * @return сокращенный номер счета
         */
        public String getFormattedAccountNumber() {
            // Masks only at 10 characters or more, so the first 6 and last 4 never overlap:
            // '12345678901234' becomes '123456••••1234', while '123456789' comes back unmasked.
            if (bankNumber != null && bankNumber.length() >= 10) {
                String first6 = getFirst6Digits();
                String last4 = getLast4Digits();
                return first6 + "••••" + last4;
            }
            // null passes through here, and string concatenation in the callers then prints it as
            // 'null'.
            return bankNumber; // Если номер короткий, возвращаем как есть
        }
        
        /**
         * Преобразует в BankItem для адаптера списка банков
         * @return объект BankItem
         */
        public BankListAdapter.BankItem toBankItem() {
            // The adapter item carries no account number, only id, name, logo URL, currency code,
            // sign and link.
            return new BankListAdapter.BankItem(
                this.bankId,
                this.bankName,
                this.bankImageUrl,
                this.currencyCode,
                this.currencySign,
                this.linkWorkerBank
            );
        }
    }
    
    /**
     * Возвращает пустой список банковских элементов
     * @return пустой список BankItem объектов
     */
    private List<BankListAdapter.BankItem> createTestBankItems() {
        Log.d("FinishOrderView", "Вызван устаревший метод createTestBankItems. В продакшен-версии тестовые данные не используются");
        return new ArrayList<>();
    }
    
    /**
     * Отображает информацию о банках в контейнере банковского перевода
     * @param banks список банков для отображения
     */
    private void updateBanksUI(List<BankData> banks) {
        // Renders the bank list into the component in one of three layouts. An empty list shows a
        // no-bank message in the QR container, one bank shows its QR code inline, and two or more
        // show a button per bank that opens a QR dialog. It needs the component and its
        // qr_code_container and banks_buttons_container; without them it logs and returns. The
        // buttons are cleared on every call, so repeated calls do not accumulate them.
        try {
            if (_orderPartNeedBankTransfer == null) {
                Log.e("FinishOrderView", "Контейнер с банковской информацией null");
                return;
            }

            if (banks == null) {
                Log.e("FinishOrderView", "Список банков null");
                return;
            }

            Log.d("FinishOrderView", "Размер списка банков: " + banks.size());

            // Получаем ссылки на контейнеры и TextView
            View qrContainer = _orderPartNeedBankTransfer.findViewById(getResourceId("qr_code_container", "id"));
            ViewGroup buttonsContainer = _orderPartNeedBankTransfer.findViewById(getResourceId("banks_buttons_container", "id"));
            TextView title = _orderPartNeedBankTransfer.findViewById(getResourceId("order_payment_method", "id"));

            if (qrContainer == null) {
                Log.e("FinishOrderView", "Не найден контейнер для QR-кода");
                return;
            }

            if (buttonsContainer == null) {
                Log.e("FinishOrderView", "Не найден контейнер для кнопок банков");
                return;
            }
            
            // Обновляем информацию о стоимости заказа и методе оплаты
            updateOrderPriceAndPaymentMethod();

            // Очищаем все предыдущие элементы
            buttonsContainer.removeAllViews();
            Log.d("FinishOrderView", "Контейнер кнопок очищен");

            // For an empty list the message is added only when the QR container is a LinearLayout;
            // any other container is left as it was, only shown.
            if (banks == null || banks.size() == 0) {
                Log.d("FinishOrderView", "У водителя нет данных о банках");
                
                // Показываем сообщение о том, что нет информации о банках
                qrContainer.setVisibility(View.VISIBLE);
                buttonsContainer.setVisibility(View.GONE);
                
                if (title != null) {
                    title.setVisibility(View.GONE);
                }
                
                // Отображаем сообщение вместо QR-кода
                if (qrContainer instanceof LinearLayout) {
                    LinearLayout linearQrContainer = (LinearLayout) qrContainer;
                    linearQrContainer.removeAllViews();
                    
                    TextView noBanksText = new TextView(getContext());
                    noBanksText.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ));
                    noBanksText.setText(getString(R.string.no_bank_info));
                    noBanksText.setTextSize(16);
                    noBanksText.setTextColor(0xFFE53935); // красный цвет для привлечения внимания
                    noBanksText.setGravity(Gravity.CENTER);
                    // 16 dp of padding is 32 px at density 2.0.
                    noBanksText.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
                    noBanksText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                    
                    linearQrContainer.addView(noBanksText);
                }
                return;
            }

            // Если только один банк - показываем сразу QR-код, скрываем кнопки
            // Если больше одного - показываем только кнопки, скрываем QR-код до клика
            
            if (banks.size() == 1) {
                // Случай 1: Только один банк - отображаем QR-код сразу
                Log.d("FinishOrderView", "Банк один, отображаем QR-код");
                
                // One bank: the QR code is shown inline, and both the bank buttons and the
                // instruction title are hidden.
                qrContainer.setVisibility(View.VISIBLE);
                buttonsContainer.setVisibility(View.GONE);

                // Скрываем надпись с инструкцией
                if (title != null) {
                    title.setVisibility(View.GONE);
                }
                
                BankData firstBank = banks.get(0);
                
                // Настраиваем текст и информацию о банке внутри контейнера
                TextView bankInfoText = _orderPartNeedBankTransfer.findViewById(getResourceId("bank_info_text", "id"));
                ImageView bankImage = _orderPartNeedBankTransfer.findViewById(getResourceId("bank_logo_image", "id"));
                TextView qrLinkText = _orderPartNeedBankTransfer.findViewById(getResourceId("qr_link_text", "id"));
                
                // Создаем контейнер для логотипа банка вместе с информацией о банке, если его еще нет
                LinearLayout bankInfoContainer = _orderPartNeedBankTransfer.findViewById(getResourceId("bank_info_container", "id"));
                // When no bank_info_container is found, this builds a horizontal row holding a 36
                // dp logo and bold info text.
                if (bankInfoContainer == null) {
                    // Создаем контейнер
                    bankInfoContainer = new LinearLayout(getContext());
                    bankInfoContainer.setId(View.generateViewId());
                    LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    containerParams.setMargins(0, dpToPx(2), 0, dpToPx(2));
                    bankInfoContainer.setLayoutParams(containerParams);
                    bankInfoContainer.setOrientation(LinearLayout.HORIZONTAL);
                    bankInfoContainer.setGravity(Gravity.CENTER);
                    bankInfoContainer.setPadding(dpToPx(16), 0, dpToPx(16), 0);
                    
                    // Создаем ImageView для логотипа
                    bankImage = new ImageView(getContext());
                    bankImage.setId(View.generateViewId());
                    int logoSize = dpToPx(36);
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                        logoSize, logoSize);
                    imageParams.setMargins(0, 0, dpToPx(8), 0);
                    bankImage.setLayoutParams(imageParams);
                    // Устанавливаем масштабирование изображения для корректного отображения
                    bankImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    
                    // Создаем TextView для информации о банке
                    bankInfoText = new TextView(getContext());
                    bankInfoText.setId(View.generateViewId());
                    bankInfoText.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ));
                    bankInfoText.setTextSize(13);
                    bankInfoText.setTextColor(0xFF242E42);
                    // Устанавливаем жирный шрифт для текста банка
                    bankInfoText.setTypeface(null, Typeface.BOLD);
                    
                    // Добавляем все элементы в контейнер
                    bankInfoContainer.addView(bankImage);
                    bankInfoContainer.addView(bankInfoText);
                }
                
                // Очищаем контейнер QR-кода и заполняем его заново
                if (qrContainer instanceof LinearLayout) {
                    LinearLayout linearQrContainer = (LinearLayout) qrContainer;
                    // Clearing first makes each call rebuild the title, bank row, QR image and
                    // link from scratch, in that order.
                    linearQrContainer.removeAllViews();
                    
                    // Добавляем текст сверху контейнера
                    TextView titleText = new TextView(getContext());
                    titleText.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ));
                    String instructionText = getString(R.string.bank_transfer_show_qr_code);
                    titleText.setText(instructionText);
                    titleText.setTextSize(14);
                    titleText.setTextColor(0xFF333333); // Темно-серый цвет
                    titleText.setGravity(Gravity.CENTER);
                    titleText.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(8));
                    titleText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                    linearQrContainer.addView(titleText);
                    
                    // Добавляем контейнер с логотипом и информацией о банке
                    linearQrContainer.addView(bankInfoContainer);
                    
                    // Создаем новый ImageView для QR-кода
                    ImageView qrCodeImage = new ImageView(getContext());
                    // The QR image takes the qr_code_image resource id, so findQRCodeImageView can
                    // find it by id further down.
                    qrCodeImage.setId(getResourceId("qr_code_image", "id"));
                    // Displayed at 200 dp while the bitmap is generated at 800 px, so FIT_CENTER
                    // scales it down, for example to 400 px at density 2.0.
                    LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(
                        dpToPx(200), dpToPx(200));
                    qrParams.setMargins(0, dpToPx(2), 0, dpToPx(2));
                    qrParams.gravity = Gravity.CENTER;
                    qrCodeImage.setLayoutParams(qrParams);
                    qrCodeImage.setBackgroundColor(0xFFFFFFFF); // Белый фон для лучшего контраста QR-кода
                    qrCodeImage.setScaleType(ImageView.ScaleType.FIT_CENTER); // Сохраняем пропорции
                    qrCodeImage.setPadding(0, 0, 0, 0);
                    
                    // Добавляем QR-код в контейнер между информацией о банке и ссылкой
                    linearQrContainer.addView(qrCodeImage);
                    
                    // Создаем текст ссылки снизу
                    qrLinkText = new TextView(getContext());
                    qrLinkText.setId(View.generateViewId());
                    LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    linkParams.setMargins(0, dpToPx(2), 0, dpToPx(2));
                    qrLinkText.setLayoutParams(linkParams);
                    qrLinkText.setTextSize(10);
                    qrLinkText.setTextColor(0xFF3864CB);
                    qrLinkText.setGravity(Gravity.CENTER);
                    qrLinkText.setPadding(dpToPx(8), 0, dpToPx(8), 0);
                    qrLinkText.setSingleLine(true);
                    // A single line with middle ellipsis keeps both ends of a long link visible.
                    qrLinkText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    linearQrContainer.addView(qrLinkText);
                    
                    Log.d("FinishOrderView", "Все элементы добавлены в контейнер QR-кода (LinearLayout)");
                } else if (qrContainer instanceof FrameLayout) {
                    // Поддержка FrameLayout в качестве контейнера
                    FrameLayout frameQrContainer = (FrameLayout) qrContainer;
                    frameQrContainer.removeAllViews();
                    
                    // Создаем внутренний LinearLayout для хранения всех элементов
                    LinearLayout innerContainer = new LinearLayout(getContext());
                    innerContainer.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    ));
                    innerContainer.setOrientation(LinearLayout.VERTICAL);
                    innerContainer.setGravity(Gravity.CENTER);
                    
                    // Добавляем текст сверху контейнера
                    TextView titleText = new TextView(getContext());
                    titleText.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ));
                    String instructionText = getString(R.string.bank_transfer_show_qr_code);
                    titleText.setText(instructionText);
                    titleText.setTextSize(14);
                    titleText.setTextColor(0xFF333333); // Темно-серый цвет
                    titleText.setGravity(Gravity.CENTER);
                    titleText.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(8));
                    titleText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                    innerContainer.addView(titleText);
                    
                    // Добавляем контейнер с логотипом и информацией о банке
                    innerContainer.addView(bankInfoContainer);
                    
                    // Создаем новый ImageView для QR-кода
                    ImageView qrCodeImage = new ImageView(getContext());
                    qrCodeImage.setId(getResourceId("qr_code_image", "id"));
                    LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(
                        dpToPx(200), dpToPx(200));
                    qrParams.setMargins(0, dpToPx(2), 0, dpToPx(2));
                    qrParams.gravity = Gravity.CENTER;
                    qrCodeImage.setLayoutParams(qrParams);
                    qrCodeImage.setBackgroundColor(0xFFFFFFFF); // Белый фон для лучшего контраста QR-кода
                    qrCodeImage.setScaleType(ImageView.ScaleType.FIT_CENTER); // Сохраняем пропорции
                    qrCodeImage.setPadding(0, 0, 0, 0);
                    
                    // Добавляем QR-код в контейнер между информацией о банке и ссылкой
                    innerContainer.addView(qrCodeImage);
                    
                    // Создаем текст ссылки снизу
                    qrLinkText = new TextView(getContext());
                    qrLinkText.setId(View.generateViewId());
                    LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    linkParams.setMargins(0, dpToPx(2), 0, dpToPx(2));
                    qrLinkText.setLayoutParams(linkParams);
                    qrLinkText.setTextSize(10);
                    qrLinkText.setTextColor(0xFF3864CB);
                    qrLinkText.setGravity(Gravity.CENTER);
                    qrLinkText.setPadding(dpToPx(8), 0, dpToPx(8), 0);
                    qrLinkText.setSingleLine(true);
                    qrLinkText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    innerContainer.addView(qrLinkText);
                    
                    // Добавляем внутренний контейнер во FrameLayout
                    frameQrContainer.addView(innerContainer);
                    
                    Log.d("FinishOrderView", "Все элементы добавлены в контейнер QR-кода (FrameLayout)");
                } else {
                    Log.e("FinishOrderView", "Неизвестный тип контейнера QR-кода: " + qrContainer.getClass().getName());
                }
                
                // Отображаем информацию о банке в одну строку
                if (bankInfoText != null) {
                    // Name, currency sign and masked number joined by bullets, such as 'Name • $ •
                    // 123456••••1234'.
                    String formattedBankInfo = firstBank.bankName + " • " + firstBank.currencySign + " • " + firstBank.getFormattedAccountNumber();
                    bankInfoText.setText(formattedBankInfo);
                }
                
                // Устанавливаем логотип банка, если изображение доступно
                if (bankImage != null) {
                    // Устанавливаем специфический фон в зависимости от банка
                    String bankNameLower = firstBank.bankName.toLowerCase();
                    int backgroundColor;
                    
                    if (bankNameLower.contains("tbc")) {
                        // Синий цвет для TBC
                        backgroundColor = 0xFF0066CC;
                    } else if (bankNameLower.contains("bog") || bankNameLower.contains("georgia")) {
                        // Оранжевый цвет для Bank of Georgia
                        backgroundColor = 0xFFFF8800;
                    } else if (bankNameLower.contains("liberty")) {
                        // Зеленый цвет для Liberty Bank
                        backgroundColor = 0xFF00CC44;
                    } else {
                        // Фиолетовый цвет для всех остальных банков
                        backgroundColor = 0xFF9900CC;
                    }
                    
                    // Устанавливаем фон и заглушку
                    bankImage.setBackgroundColor(backgroundColor);
                    bankImage.setImageResource(R.drawable.bank);
                    
                    // Проверяем наличие URL изображения
                    if (firstBank.bankImageUrl != null && !firstBank.bankImageUrl.isEmpty()) {
                        Log.d("FinishOrderView", "Загрузка SVG-логотипа для банка: " + firstBank.bankName + ", URL: " + firstBank.bankImageUrl);
                        
                        // Copied into a final local because bankImage is reassigned above, and the
                        // anonymous callback can only capture effectively final variables.
                        final ImageView finalBankImage = bankImage;
                        // Requested at 48 dp for a 36 dp view; FIT_CENTER scales it to fit. On
                        // failure the bank placeholder stays.
                        SVGLoader.loadSVG(firstBank.bankImageUrl, dpToPx(48), dpToPx(48))
                            .NextOnUI(new TaskRunnable<TaskResult<Bitmap>, Void>() {
                                @Override
                                protected Void run(TaskResult<Bitmap> complete) throws Exception {
                                    try {
                                        if (complete != null && complete.isComplete() && complete.getResult() != null) {
                                            Log.d("FinishOrderView", "SVG-логотип банка успешно загружен");
                                            
                                            // Убираем фон и устанавливаем загруженный SVG
                                            finalBankImage.setBackgroundColor(Color.TRANSPARENT);
                                            finalBankImage.setImageBitmap(complete.getResult());
                                            // Clearing the tint keeps the logo's own colors.
                                            finalBankImage.setImageTintList(null); // Убираем тинт, чтобы сохранить цвета SVG
                                        } else {
                                            Log.e("FinishOrderView", "Не удалось загрузить SVG-логотип банка");
                                            // Оставляем стандартную заглушку
                                        }
                                    } catch (Exception e) {
                                        Log.e("FinishOrderView", "Ошибка при обработке результата загрузки SVG: " + e.getMessage());
                                    }
                                    return null;
                                }
                            });
                    }
                }
                
                // Генерируем QR-код для ссылки на оплату
                ImageView qrCodeImage = findQRCodeImageView(qrContainer);
                // findQRCodeImageView first looks for the qr_code_image id and otherwise takes the
                // first ImageView it reaches depth-first.
                if (qrCodeImage != null) {
                    String paymentUrl = firstBank.linkWorkerBank;
                    Log.d("FinishOrderView", "Создание QR-кода для банка: " + firstBank.bankName + ", ссылка: " + paymentUrl);
                    
                    try {
                        if (paymentUrl != null && !paymentUrl.isEmpty()) {
                            // The bitmap is generated at 800 by 800 px whatever the screen
                            // density.
                            int qrSize = 800;
                            Bitmap qrBitmap = QRCodeGenerator.generateQRCode(paymentUrl, qrSize, qrSize);
                            
                            if (qrBitmap != null) {
                                qrCodeImage.setImageBitmap(qrBitmap);
                                Log.d("FinishOrderView", "QR-код успешно установлен в ImageView");
                                
                                // Обновляем ссылку под QR-кодом
                                if (qrLinkText != null) {
                                    qrLinkText.setText(paymentUrl);
                                    qrLinkText.setVisibility(View.VISIBLE);
                                }
                            } else {
                                Log.e("FinishOrderView", "QR-код не удалось создать, результат null");
                                // Создаем заглушку с логотипом банка
                                qrCodeImage.setImageResource(R.drawable.bank);
                                // A null bitmap leaves the bank placeholder on a colored
                                // background, and the link is hidden so no link shows without a
                                // code.
                                qrCodeImage.setBackgroundColor(0xFF3864CB);
                                if (qrLinkText != null) qrLinkText.setVisibility(View.GONE);
                            }
                        } else {
                            // Если ссылка отсутствует, показываем заглушку
                            Log.e("FinishOrderView", "Ссылка для QR-кода пуста");
                            qrCodeImage.setImageResource(R.drawable.bank);
                            qrCodeImage.setBackgroundColor(0xFFE74C3C); // Красноватый фон для ошибки
                            if (qrLinkText != null) qrLinkText.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Log.e("FinishOrderView", "Ошибка при генерации QR-кода: " + e.getMessage(), e);
                        // Создаем заглушку с ошибкой
                        qrCodeImage.setImageResource(R.drawable.bank);
                        qrCodeImage.setBackgroundColor(0xFFE74C3C); // Красноватый фон для ошибки
                        if (qrLinkText != null) qrLinkText.setVisibility(View.GONE);
                    }
                } else {
                    Log.e("FinishOrderView", "Не найден ImageView для QR-кода (id: qr_code_image)");
                }
                
            } else {
                // Случай 2: больше одного банка - показываем список кнопок
                Log.d("FinishOrderView", "Банков несколько (" + banks.size() + "), отображаем кнопки");
                
                // Several banks: the inline QR container stays hidden, and tapping a bank opens a
                // dialog instead of filling it.
                qrContainer.setVisibility(View.GONE);
                buttonsContainer.setVisibility(View.VISIBLE);
                
                // Показываем надпись с инструкцией
                if (title != null) {
                    title.setVisibility(View.VISIBLE);
                    title.setText(getString(R.string.bank_transfer_instruction));
                }

                // Создаем кнопки для каждого банка
                for (BankData bank : banks) {
                    // Buttons are added in list order, so the order of the source list is the
                    // order shown.
                    View bankButton = createBankButton(bank);
                    buttonsContainer.addView(bankButton);
                }
            }
        } catch (Exception e) {
            Log.e("FinishOrderView", "Ошибка при обновлении пользовательского интерфейса банков: " + e.getMessage(), e);
        }
    }
    
    /**
     * Рекурсивно ищет ImageView для QR-кода
     * @param view контейнер для поиска
     * @return найденный ImageView или null
     */
    private ImageView findQRCodeImageView(View view) {
        // Returns the view with the qr_code_image id if findViewById finds it in the subtree,
        // which includes the view itself. Otherwise it walks the children in order and returns the
        // first ImageView it reaches depth-first. It returns null when the view is not a ViewGroup
        // or holds no ImageView.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            
            // Проверяем, есть ли у этого ViewGroup дочерний ImageView с нужным ID
            ImageView qrCodeImage = group.findViewById(getResourceId("qr_code_image", "id"));
            if (qrCodeImage != null) {
                return qrCodeImage;
            }
            
            // Рекурсивно проверяем все дочерние элементы
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // Если нашли ImageView, возвращаем его
                if (child instanceof ImageView) {
                    // A direct ImageView child is returned before any deeper ViewGroup is
                    // searched.
                    return (ImageView) child;
                }
                // Иначе рекурсивно ищем в дочерних ViewGroup
                if (child instanceof ViewGroup) {
                    ImageView result = findQRCodeImageView(child);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Создает кнопку для отображения информации о банке
     * @param bank информация о банке
     * @return View кнопки
     */
    private View createBankButton(BankData bank) {
        // Inflates one bank row, fills in the name, currency and masked number, sets a placeholder
        // logo and then loads the real one, and opens the QR dialog on tap. If anything throws, it
        // returns a plain Button with the bank name and the same click action instead.
        try {
            // Создаем view на основе макета
            View buttonView = LayoutInflater.from(getContext()).inflate(R.layout.bank_button_item, null);
            Log.d("FinishOrderView", "Создание кнопки для банка: " + bank.bankName);
            
            // Находим View-элементы
            ImageView bankLogo = buttonView.findViewById(R.id.bank_logo);
            TextView bankName = buttonView.findViewById(R.id.bank_name);
            TextView bankInfo = buttonView.findViewById(R.id.bank_info);
            
            // Устанавливаем название банка
            if (bankName != null) {
                bankName.setText(bank.bankName);
            }
            
            // Отображаем валюту и номер счета в одну строку
            if (bankInfo != null) {
                String formattedBankInfo = bank.currencySign + " • " + bank.getFormattedAccountNumber();
                bankInfo.setText(formattedBankInfo);
            }
            
            // Устанавливаем логотип банка, если изображение доступно
            if (bankLogo != null) {
                // Устанавливаем специфический фон в зависимости от банка
                String bankNameLower = bank.bankName.toLowerCase();
                int backgroundColor;
                
                // Same name-based placeholder colors as the single-bank layout.
                if (bankNameLower.contains("tbc")) {
                    // Синий цвет для TBC
                    backgroundColor = 0xFF0066CC;
                } else if (bankNameLower.contains("bog") || bankNameLower.contains("georgia")) {
                    // Оранжевый цвет для Bank of Georgia
                    backgroundColor = 0xFFFF8800;
                } else if (bankNameLower.contains("liberty")) {
                    // Зеленый цвет для Liberty Bank
                    backgroundColor = 0xFF00CC44;
                } else {
                    // Фиолетовый цвет для всех остальных банков
                    backgroundColor = 0xFF9900CC;
                }
                
                // Устанавливаем фон
                bankLogo.setBackgroundColor(backgroundColor);
                // Устанавливаем заглушку
                bankLogo.setImageResource(R.drawable.bank);
                
                // Проверяем наличие URL изображения
                if (bank.bankImageUrl != null && !bank.bankImageUrl.isEmpty()) {
                    Log.d("FinishOrderView", "Загрузка SVG-логотипа для банка: " + bank.bankName + ", URL: " + bank.bankImageUrl);
                    
                    // Requested at 56 dp. The callback runs on the UI thread and leaves the
                    // placeholder in place when loading fails.
                    SVGLoader.loadSVG(bank.bankImageUrl, dpToPx(56), dpToPx(56))
                        .NextOnUI(new TaskRunnable<TaskResult<Bitmap>, Void>() {
                            @Override
                            protected Void run(TaskResult<Bitmap> complete) throws Exception {
                                try {
                                    if (complete != null && complete.isComplete() && complete.getResult() != null) {
                                        Log.d("FinishOrderView", "SVG-логотип банка " + bank.bankName + " успешно загружен");
                                        
                                        // Убираем фон и устанавливаем загруженный SVG
                                        bankLogo.setBackgroundColor(Color.TRANSPARENT);
                                        bankLogo.setImageBitmap(complete.getResult());
                                        bankLogo.setImageTintList(null); // Убираем тинт, чтобы сохранить цвета SVG
                                    }
                                } catch (Exception e) {
                                    Log.e("FinishOrderView", "Ошибка при обработке результата загрузки SVG: " + e.getMessage());
                                }
                                return null;
                            }
                        });
                } else {
                    Log.w("FinishOrderView", "URL изображения для банка " + bank.bankName + " отсутствует или пустой");
                }
            }
            
            // Обработчик нажатия на кнопку
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // При нажатии показываем QR-код и ссылку в диалоге
                    showQRCodeDialog(bank);
                }
            });
            
            return buttonView;
        } catch (Exception e) {
            Log.e("FinishOrderView", "Ошибка при создании кнопки банка: " + e.getMessage(), e);
            // Создаем простую кнопку в случае ошибки
            Button button = new Button(getContext());
            button.setText(bank.bankName);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showQRCodeDialog(bank);
                }
            });
            return button;
        }
    }
    
    /**
     * Извлекает ID файла из URL
     * @param url URL изображения
     * @return ID файла или null, если не удалось извлечь
     */
    private String extractFileId(String url) {
        // Returns the text after the last '/files/' up to any '?': a path ending in
        // '/files/abc?v=2' gives 'abc'. Returns null when the input is null, empty, or has no such
        // segment.
        if (url == null || url.isEmpty()) {
            return null;
        }
        
        try {
            // The offset 7 is the length of '/files/', so the substring starts right after it; a
            // string ending in '/files/' gives an empty id.
            if (url.contains("/files/")) {
                // Берем часть после последнего "/files/" и отбрасываем параметры запроса
                String fileIdWithParams = url.substring(url.lastIndexOf("/files/") + 7);
                if (fileIdWithParams.contains("?")) {
                    return fileIdWithParams.substring(0, fileIdWithParams.indexOf("?"));
                }
                return fileIdWithParams;
            }
        } catch (Exception e) {
            Log.e("FinishOrderView", "Ошибка при извлечении ID файла: " + e.getMessage());
        }
        
        return null;
    }
    
    /**
     * Отображает диалог с QR-кодом для оплаты
     * @param bank информация о банке
     */
    private void showQRCodeDialog(BankData bank) {
        // Builds the dialog content, creates a cancelable dialog around it, and binds the OK
        // button, found by its id, to dismiss it. The button is looked up after create() because
        // its listener needs the dialog reference.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // The second argument is passed as null.
            View dialogView = createQRCodeDialogView(bank, null);
            
            final AlertDialog dialog = builder.setView(dialogView)
                .setCancelable(true)
                .create();
            
            // Находим кнопку ОК в диалоге
            CircleButton okButton = dialogView.findViewById(R.id.dialog_qr_ok_button);
            if (okButton != null) {
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
            
            dialog.show();
            Log.d("FinishOrderView", "Диалог с QR-кодом для банка " + bank.bankName + " отображен");
        } catch (Exception e) {
            Log.e("FinishOrderView", "Ошибка при отображении QR-кода в диалоге", e);
        }
    }
    
    /**
     * Создает view для диалога с QR-кодом и информацией о банке
     * @param bank информация о банке
     * @param dialog диалог (не используется)
     * @return созданный view
     */
    private View createQRCodeDialogView(BankData bank, AlertDialog dialog) {
    // Stacks, from top to bottom, the bank info line, a 300 dp QR image, a description, the
    // payment link and a 100 dp OK button. A missing link or a failed generation leaves the image
    // blank on the error background instead of throwing.
    Context context = getContext();
    
    // Создаем основной контейнер
    LinearLayout dialogLayout = new LinearLayout(context);
    dialogLayout.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ));
    dialogLayout.setOrientation(LinearLayout.VERTICAL);
    dialogLayout.setPadding(dpToPx(16), dpToPx(6), dpToPx(16), dpToPx(6));
    
    // Добавляем текст с информацией о банке в верхней части (НАЗВАНИЕ + ВАЛЮТА + НОМЕР СЧЕТА в одну строку)
    TextView bankInfoText = new TextView(context);
    bankInfoText.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ));
    
    // Формат: Название банка + валюта + номер счета в одну строку с точками
    String bankInfoStr = bank.bankName + " • " + bank.currencySign + " • " + bank.getFormattedAccountNumber();
    bankInfoText.setText(bankInfoStr);
    
    bankInfoText.setTextSize(18);
    bankInfoText.setTextColor(0xFF242E42); // Темный цвет текста
    bankInfoText.setTypeface(null, Typeface.BOLD);
    bankInfoText.setGravity(Gravity.CENTER);
    bankInfoText.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(2));
    
    dialogLayout.addView(bankInfoText);
    
    // Добавляем изображение QR-кода
    ImageView qrImage = new ImageView(context);
    LinearLayout.LayoutParams qrImageParams = new LinearLayout.LayoutParams(
        dpToPx(300), dpToPx(300)
    );
    qrImageParams.gravity = Gravity.CENTER;
    qrImage.setLayoutParams(qrImageParams);
    qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    qrImage.setBackgroundColor(0xFFFFFFFF); // белый фон для QR-кода
    
    // Генерируем QR-код для банковской ссылки
    String paymentUrl = bank.linkWorkerBank;
    Log.d("FinishOrderView", "Создание QR-кода для диалога. Банк: " + bank.bankName + ", URL: " + paymentUrl);
    
    try {
        // Генерируем QR-код, если есть URL
        if (paymentUrl != null && !paymentUrl.isEmpty()) {
            // Generated at the view's own pixel size, for example 600 px at density 2.0, so it
            // shows unscaled.
            Bitmap qrCodeBitmap = QRCodeGenerator.generateQRCode(paymentUrl, dpToPx(300), dpToPx(300));
            
            if (qrCodeBitmap != null) {
                qrImage.setImageBitmap(qrCodeBitmap);
                Log.d("FinishOrderView", "QR-код для диалога успешно создан");
            } else {
                Log.e("FinishOrderView", "QR-код для диалога не удалось создать, результат null");
                qrImage.setBackgroundColor(0xFFE74C3C); // Красноватый фон для индикации ошибки
            }
        } else {
            Log.e("FinishOrderView", "URL для QR-кода в диалоге пуст");
            qrImage.setBackgroundColor(0xFFE74C3C); // Красноватый фон для индикации ошибки
        }
    } catch (Exception e) {
        Log.e("FinishOrderView", "Ошибка при генерации QR-кода для диалога: " + e.getMessage(), e);
        qrImage.setBackgroundColor(0xFFE74C3C); // Красноватый фон для индикации ошибки
    }
    
    // Padding is set after the bitmap, so FIT_CENTER fits the code inside the padded area.
    qrImage.setPadding(dpToPx(16), dpToPx(4), dpToPx(16), dpToPx(4));
    
    dialogLayout.addView(qrImage);
    
    // Добавляем описание внизу
    TextView descriptionText = new TextView(context);
    descriptionText.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ));
    descriptionText.setText(getString(R.string.bank_transfer_description));
    descriptionText.setTextSize(14);
    descriptionText.setTextColor(0xFF808080); // серый текст
    descriptionText.setGravity(Gravity.CENTER);
    descriptionText.setPadding(dpToPx(8), dpToPx(2), dpToPx(8), dpToPx(2));
    
    dialogLayout.addView(descriptionText);
    
    // Показываем ссылку для платежа под QR-кодом
    TextView linkText = new TextView(context);
    linkText.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ));
    // A null link shows as empty text, because TextView renders null as an empty string.
    linkText.setText(paymentUrl);
    linkText.setTextSize(12);
    linkText.setTextColor(0xFF3864CB);
    linkText.setGravity(Gravity.CENTER);
    linkText.setPadding(dpToPx(8), dpToPx(2), dpToPx(8), dpToPx(4));
    linkText.setSingleLine(true);
    linkText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    dialogLayout.addView(linkText);
    
    // Добавляем круглую зеленую кнопку ОК внизу
    CircleButton okButton = new CircleButton(context);
    // This id is how showQRCodeDialog finds the button to attach dismissal.
    okButton.setId(R.id.dialog_qr_ok_button);
    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dpToPx(100), dpToPx(100));
    buttonParams.gravity = Gravity.CENTER;
    buttonParams.topMargin = dpToPx(8);
    okButton.setLayoutParams(buttonParams);
    // Two colors given to CircleButton.setColors.
    okButton.setColors(0xFF7BD612, 0xFF53B212);
    okButton.setText("OK");
    okButton.setTextColor(0xFFFFFFFF);
    okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    
    dialogLayout.addView(okButton);
    
    return dialogLayout;
}
    
    /**
     * Конвертирует dp в px
     * @param dp размер в dp
     * @return размер в px
     */
    private int dpToPx(int dp) {
        // Truncates instead of rounding: 36 dp at density 1.5 gives 54 px, and 1 dp at density
        // 0.75 gives 0.
        return (int)(dp * getResources().getDisplayMetrics().density);
    }
    
    /**
     * Получает ID ресурса по имени
     * @param resourceName имя ресурса
     * @param resourceType тип ресурса
     * @return ID ресурса
     */
    private int getResourceId(String resourceName, String resourceType) {
        // Используем getPackageName() текущего активити
        String packageName = getActivity().getPackageName();
        // Resolves a resource by name at runtime against the activity's package. getActivity()
        // returns null once the fragment is detached, so this must run while it is attached. Each
        // call writes two debug log lines.
        Log.d("FinishOrderView", "Получение ID ресурса: " + resourceName + ", тип: " + resourceType + ", пакет: " + packageName);
        
        // 0 means no resource with that name and type exists. Callers either treat 0 as not found
        // or pass it on to findViewById.
        int resourceId = getResources().getIdentifier(resourceName, resourceType, packageName);
        
        Log.d("FinishOrderView", "Получен ID ресурса: " + resourceId + " для " + resourceName);
        
        return resourceId;
    }
    
    /**
     * Устаревший метод отображения QR-кода, только пишет сообщение в лог
     * @param bankName название банка
     * @param qrCodeUrl URL или данные для генерации QR-кода
     */
    private void showQRCode(String bankName, String qrCodeUrl) {
        Log.d("FinishOrderView", "Вызван устаревший метод showQRCode, вместо него используется showQRCodeDialog");
    }
    
    /**
     * Обновляет информацию о стоимости заказа и методе оплаты
     */
    private void updateOrderPriceAndPaymentMethod() {
        // Rewrites the component's price field as the amount followed by the currency sign. The
        // amount is formatted to two decimals in the default locale, and a zero fraction is
        // dropped: 1500.0 gives '1500', while 1500.5 gives '1500.50'. The sign comes from
        // getRate().currency().sign() by reflection, and '$' is used when any step is missing or
        // empty.
        try {
            // Текстовые поля для обновления
            TextView orderValueText = _orderPartNeedBankTransfer.findViewById(getResourceId("order_price_value", "id"));
            
            if (orderValueText == null) {
                Log.e("FinishOrderView", "TextView для стоимости заказа не найден");
                return;
            }
            
            // Получаем текущий заказ
            ActiveOrder order = _app.getCurrentOrder().getValue();
            if (order == null) {
                Log.e("FinishOrderView", "Активный заказ не найден");
                return;
            }
            
            // Получаем стоимость заказа
            double price = 0.0;
            try {
                // Пробуем получить стоимость напрямую
                try {
                    // A direct call is tried first; only an exception from it leads to the
                    // reflective getPrice.
                    price = order.getPrice();
                    Log.d("FinishOrderView", "Получена стоимость заказа напрямую: " + price);
                } catch (Exception e) {
                    // Пробуем рефлексию, если прямой метод не работает
                    Log.d("FinishOrderView", "Используем рефлексию для получения стоимости заказа");
                    Method getPriceMethod = order.getClass().getMethod("getPrice");
                    if (getPriceMethod != null) {
                        price = (double) getPriceMethod.invoke(order);
                    }
                }
                
                // Получаем строковое представление цены
                String priceStr = String.format("%.2f", price);
                // Both '.00' and ',00' are checked because String.format uses the default locale's
                // decimal separator.
                if (priceStr.endsWith(".00") || priceStr.endsWith(",00")) {
                    priceStr = priceStr.substring(0, priceStr.length() - 3);
                }
                
                // Получаем символ валюты
                String currency = "$"; // По умолчанию
                try {
                    Method getRateMethod = order.getClass().getMethod("getRate");
                    if (getRateMethod != null) {
                        Object rate = getRateMethod.invoke(order);
                        if (rate != null) {
                            Method currencyMethod = rate.getClass().getMethod("currency");
                            if (currencyMethod != null) {
                                Object currencyObj = currencyMethod.invoke(rate);
                                if (currencyObj != null) {
                                    Method signMethod = currencyObj.getClass().getMethod("sign");
                                    if (signMethod != null) {
                                        String sign = (String) signMethod.invoke(currencyObj);
                                        if (sign != null && !sign.isEmpty()) {
                                            currency = sign;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("FinishOrderView", "Ошибка при получении знака валюты: " + e.getMessage(), e);
                }
                
                // Устанавливаем отображение стоимости с валютой в отдельном поле
                orderValueText.setText(priceStr + " " + currency);
                
                Log.d("FinishOrderView", "Обновлена информация о стоимости заказа: " + priceStr + " " + currency);
            } catch (Exception e) {
                Log.e("FinishOrderView", "Ошибка при получении данных о заказе: " + e.getMessage(), e);
                // Fallback text when reading the price fails outside the currency lookup, which
                // has its own catch.
                orderValueText.setText("0 $");
            }
            
        } catch (Exception e) {
            Log.e("FinishOrderView", "Ошибка при обновлении информации о стоимости заказа: " + e.getMessage(), e);
        }
    }
    
    /**
     * Проверяет рабочую смену и отображает ее ID через LogCat
     */
    private void checkAndLogWorkday() {
        // Only logs diagnostics. It reads TaxiCore from the app's _core field and, by reflection,
        // the workday id, status and config workday, logging -1 for an id or status it cannot
        // read. It changes no state, and every failure ends in a log line.
        try {
            // Проверяем есть ли доступ к TaxiCore через приватное поле
            TaxiCore core = null;
            try {
                // Получаем доступ к TaxiCore через рефлексию
                Field coreField = _app.getClass().getDeclaredField("_core");
                coreField.setAccessible(true);
                core = (TaxiCore) coreField.get(_app);
            } catch (Exception e) {
                Log.e("FinishOrderView", "Не удалось получить доступ к TaxiCore: " + e.getMessage());
                return;
            }
            
            if (core == null) {
                Log.e("FinishOrderView", "TaxiCore равен null, невозможно получить данные о рабочей смене");
                return;
            }
            
            // Проверяем ID рабочей смены
            int workdayId = -1;
            try {
                Method getWorkdayIdMethod = core.getClass().getMethod("getWorkdayId");
                if (getWorkdayIdMethod != null) {
                    workdayId = (int) getWorkdayIdMethod.invoke(core);
                }
            } catch (Exception e) {
                Log.e("FinishOrderView", "Не удалось получить ID рабочей смены: "  + e.getMessage());
            }
            
            Log.d("FinishOrderView", "Текущий ID рабочей смены: " + workdayId);
            
            // Проверяем статус рабочей смены
            int workdayStatus = -1;
            try {
                Method getWorkdayStatusMethod = core.getClass().getMethod("getWorkdayStatus");
                if (getWorkdayStatusMethod != null) {
                    workdayStatus = (int) getWorkdayStatusMethod.invoke(core);
                }
            } catch (Exception e) {
                Log.e("FinishOrderView", "Не удалось получить статус рабочей смены: " + e.getMessage());
            }
            
            Log.d("FinishOrderView", "Текущий статус рабочей смены: " + workdayStatus);
            
            // Пытаемся получить информацию о рабочей смене из core
            try {
                Method getConfigMethod = core.getClass().getMethod("getConfig");
                if (getConfigMethod != null) {
                    Object config = getConfigMethod.invoke(core);
                    if (config != null) {
                        Log.d("FinishOrderView", "Получен объект конфигурации");
                        
                        Method getWorkdayMethod = config.getClass().getMethod("getWorkday");
                        if (getWorkdayMethod != null) {
                            Object workday = getWorkdayMethod.invoke(config);
                            if (workday != null) {
                                Log.d("FinishOrderView", "Данные о рабочей смене: " + workday.toString());
                            } else {
                                Log.d("FinishOrderView", "Данные о рабочей смене отсутствуют (null)");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("FinishOrderView", "Не удалось получить данные о рабочей смене из конфигурации: " + e.getMessage());
            }
        } catch (Exception e) {
            Log.e("FinishOrderView", "Общая ошибка при проверке рабочей смены: " + e.getMessage());
        }
    }
}
