/*
 * Drives the end-of-ride screen: it fills addresses, tariff, price, distance, duration, client
 * name, avatar and applied markups from the app's current order, and refreshes them on each order
 * event while the screen is started. Between onStart and onStop, app navigation is disabled, and
 * back presses are always consumed. The finish button reads the heart seek bar, or 0 when the
 * company does not require client rating, and passes it to the order's finish call. On release,
 * the seek bar snaps to the left end, the right end or the middle. A handler glides the thumb
 * there in small timed steps, then plays a looping heart animation.
 */
package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import rf.taxisoft.driver.android_base.INavigationItem;
import rf.taxisoft.driver.android_base.OrderUtils;
import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.TaxiSoftApp;
import rf.taxisoft.driver.android_base.chats.CallTransport;
import rf.taxisoft.driver.android_base.chats.Chats;
import rf.taxisoft.driver.android_base.controls.CircleImageView;
import rf.taxisoft.driver.android_base.core.ActiveOrder;
import rf.taxisoft.driver.android_base.core.Markup;
import rf.taxisoft.driver.android_base.core.tasks.ITask;
import rf.taxisoft.driver.android_base.core.tasks.TaskResult;
import rf.taxisoft.driver.android_base.core.tasks.TaskRunnable;
import rf.taxisoft.driver.android_base.utils.ChatConfig;
import rf.taxisoft.driver.android_base.utils.ImageUtils;
import rf.taxisoft.driver.android_base.utils.ScrollingTextView;

public class FinishOrderView2 extends INavigationItem {

	private ScrollingTextView _from;
	private ScrollingTextView _to;
	private TextView _toDist;
	TextView _tariff_info;
	private TextView _toTime;
	private TextView _price;
	private TextView _currency;
	private TextView _tariff;
	private TextView _client;
	private CircleImageView _avatar;
	private TextView _comment;
	private android.widget.Button _finish;
	private View _help;
	private ITask<Void> _orderUpdated;
	TaxiSoftApp app;
	SeekBar seekBar;
	Bitmap currentThumbBitmap;
	/**
	 * Holds the raw progress and is then overwritten, both while dragging (as the sprite frame
	 * index 0..19) and on release (as the raw progress used to pick a snap zone).
	 */
	int currentProgress;
	/**
	 * Keeps the glide runnables rescheduling themselves. It is set on release and cleared once the
	 * thumb reaches its target.
	 */
	boolean one;
	/**
	 * The position the glide starts from. The glide runnables rewrite it on every step, and the
	 * release handler sets it to the middle after posting them.
	 */
	int previousProgress = 50;
	int mediumProgress;
	int maxProgress;
	/**
	 * A horizontal strip of square frames used as the thumb while dragging between the two ends
	 * and the middle.
	 */
	Bitmap ratingSpriteSheet;
	AnimationDrawable heartAnimationNegative;
	AnimationDrawable heartAnimationNetral;
	AnimationDrawable heartAnimationPositive;
	Bitmap heartNegative;
	Bitmap heartNetral;
	Bitmap heartPositive;
	/**
	 * Taken at touch start, so that release can tell a very short tap from a real drag.
	 */
	long startClickTime;
	long clickDuration;
	Animation animCycle;
	Context ctx;




	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		app = TaxiSoftApp.getApp(this);

		final View v = inflater.inflate(R.layout.finish_order_view2, null);
		_from = (ScrollingTextView)v.findViewById(R.id.orders_list_item_view_from);
		_to = (ScrollingTextView)v.findViewById(R.id.orders_list_item_view_to);
		_from.setHorizontalFadingEdgeEnabled(true);
		_to.setHorizontalFadingEdgeEnabled(true);
		_toTime = (TextView)v.findViewById(R.id.orders_list_item_view_to_time);
		_toDist = (TextView)v.findViewById(R.id.orders_list_item_view_to_distance);
		_price = (TextView)v.findViewById(R.id.price);
		_currency = (TextView)v.findViewById(R.id.currency);
		_tariff = (TextView)v.findViewById(R.id.tariff);
		_tariff_info = (TextView)v.findViewById(R.id.tariff_info);
		_client = (TextView)v.findViewById(R.id.orders_list_item_view_client);
		_avatar = (CircleImageView) v.findViewById(R.id.current_order_avatar);
		_comment = (TextView)v.findViewById(R.id.orders_list_item_view_comment);
		_finish = (android.widget.Button)v.findViewById(R.id.finish);
		_help = v.findViewById(R.id.help);
		_finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSuccess(TaxiSoftApp.getApp(FinishOrderView2.this));
				Log.d("LOG_TAG","Завершена поедка");
			}
		});

		if(!ChatConfig.isEnabled(app)) {
			_help.setVisibility(View.GONE);
		}

		_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (Chats.isSupported(app) && CallTransport.sdk(app)) {
					app.getMainNavigationController().showSupport(
							app.getCurrentOrder().hasValue() ?
									app.getCurrentOrder().getValue().getId()
									: null);
				} else {
					startActivity(WebActivity.show(SupportView.makeUrl(app,
							app.getCurrentOrder().hasValue() ?
									app.getCurrentOrder().getValue().getId()
									: null), getActivity()));
				}
			}
		});

		ctx = this.getActivity();

		// Created on the thread running onCreateView, so every runnable posted to it runs on that
		// thread and may touch the seek bar.
		final Handler customHandler = new MyHandler(this);


		// One-element arrays let the final listener code swap in new runnables and still cancel
		// whichever one was posted last.
		final Runnable[] toLeftEnd = new Runnable[1];
		final Runnable[] toRightEnd = new Runnable[1];
		final Runnable[] toMiddle = new Runnable[1];
		final Runnable[] update = new Runnable[1];
		final Runnable[] dontclick = new Runnable[1];

		seekBar = (SeekBar)v.findViewById(R.id.seekBarHearts);

		// INVISIBLE rather than GONE keeps the bar's space in the layout, so the layout does not
		// shift.
		if (TaxiSoftApp.getApp(this).getCompanySettings().getValue().isNeedClientRating()) {
			seekBar.setVisibility(View.VISIBLE);
		} else {
			seekBar.setVisibility(View.INVISIBLE);
		}

		// Sliced per frame in onProgressChanged; the three decodes below feed the looping
		// animations used at the ends and the middle.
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

		// each sprite sheet is a row of 30 square frames, one frame per bitmap height
		for (int i = 0; i < 30; i ++) {
			BitmapDrawable frame = new BitmapDrawable(getResources(), Bitmap.createBitmap(heartNegative, i * heartNegative.getHeight(), 0, heartNegative.getHeight(), heartNegative.getHeight()));
			heartAnimationNegative.addFrame(frame, 50);

		}

		for (int i = 0; i < 30; i ++) {
			BitmapDrawable frame = new BitmapDrawable(getResources(), Bitmap.createBitmap(heartNetral, i * heartNetral.getHeight(), 0, heartNetral.getHeight(), heartNetral.getHeight()));
			heartAnimationNetral.addFrame(frame, 50);
		}

		for (int i = 0; i < 30; i ++) {
			BitmapDrawable frame = new BitmapDrawable(getResources(), Bitmap.createBitmap(heartPositive, i * heartPositive.getHeight(), 0, heartPositive.getHeight(), heartPositive.getHeight()));
			heartAnimationPositive.addFrame(frame, 50);
		}

		// The thumb starts as the looping neutral heart, which is running before the user touches
		// the bar.
		seekBar.setThumb(heartAnimationNetral);

		if (!heartAnimationNetral.isRunning()) {
			heartAnimationNetral.setVisible(true, true);
			heartAnimationNetral.start();
		}
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBarV, int progress, boolean b) {
				// Any progress change, including each glide step, stops all three looping hearts.
				// A loop therefore runs only once the thumb has settled.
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
				currentProgress = progress;
				maxProgress = seekBarV.getMax();
				mediumProgress = maxProgress / 2;

				// Rounds progress to the nearest multiple of 5: 7 gives 7/5 = 1 since 7%5 = 2, and
				// 13 gives 13/5 + 1 = 3 since 13%5 = 3.
				if (progress % 5 < 3) {
					currentProgress = progress / 5;
				} else {
					currentProgress = progress / 5 + 1;
				}
				// Keeps the frame index within the 20 frames the strip is sliced into; for
				// example, progress 98 would round to 20 and becomes 19.
				if (currentProgress > 19) {
					currentProgress = 19;
				}

				// Exactly 0, 10 and 20 show the looping heart drawables; any other value shows one
				// static frame cut from the strip.
				if (progress == 0) {
					seekBarV.setThumb(heartAnimationNegative);
				}  else if (progress == 10) {
					seekBarV.setThumb(heartAnimationNetral);
				} else if (progress == 20) {
					seekBarV.setThumb(heartAnimationPositive);
				} else {
					Log.e("progress", "p=" + currentProgress);

					// The frame's x offset is index times the strip height, because frames are
					// square; frame 3 with height h starts at 3h.
					currentThumbBitmap = Bitmap.createBitmap(ratingSpriteSheet, currentProgress * ratingSpriteSheet.getHeight(), 0, ratingSpriteSheet.getHeight(), ratingSpriteSheet.getHeight());

					seekBarV.setThumb(new BitmapDrawable(getResources(), currentThumbBitmap).mutate());

				}
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBarV) {

				// Reset at each touch; the release check compares it against 1.
				count = 0;

				// A new touch cancels any glide still in progress, and the pending re-enable, so
				// two glides never run at once.
				customHandler.removeCallbacks(toLeftEnd[0]);
				customHandler.removeCallbacks(toRightEnd[0]);
				customHandler.removeCallbacks(toMiddle[0]);
				customHandler.removeCallbacks(update[0]);
				customHandler.removeCallbacks(dontclick[0]);

				startClickTime = Calendar.getInstance().getTimeInMillis();

				seekBarV.clearAnimation();
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBarV) {

				// Arms the glide runnable that is about to be posted, so it keeps stepping until
				// it reaches its target.
				one = true;

				// Only a press longer than 15 ms updates the start point. A quick tap leaves the
				// previous value, so the bar jumps back and glides from where it was.
				if (Calendar.getInstance().getTimeInMillis() - startClickTime > 15 || count > 1) {
					previousProgress = seekBarV.getProgress();
				}
				currentProgress = seekBarV.getProgress();
				maxProgress = seekBarV.getMax();
				mediumProgress = maxProgress / 2;


				// With max 20 the middle is 10: release at 5 or below goes left, at 15 or above
				// goes right, and anything else goes to the middle.
				if (currentProgress <= mediumProgress / 2) {

					// The glide starts from the stored position rather than the release point.
					seekBarV.setProgress(previousProgress);

					// Moves 2 steps every 8 ms (an odd value moves 1 first). At 0 it runs once
					// more and then stops rescheduling itself.
					toLeftEnd[0] = new Runnable() {
						public void run() {

							if (seekBarV.getProgress() > 0) {
								if (seekBarV.getProgress() % 2 == 0) {
									seekBarV.setProgress(seekBarV.getProgress() - 2);
								} else {
									seekBarV.setProgress(seekBarV.getProgress() - 1);
								}
							} else {
								if (one) {
									one = false;
									animCycle = AnimationUtils.loadAnimation(ctx, R.anim.cycle_to_left);
									seekBarV.startAnimation(animCycle);
									if (!heartAnimationNegative.isRunning()) {
										heartAnimationNegative.setVisible(true, true);
										heartAnimationNegative.start();
									}
								}
							}

							previousProgress = seekBarV.getProgress();

							if (one) {
								customHandler.postDelayed(this, 8);
							}
						}
					};
					customHandler.postDelayed(toLeftEnd[0], 8);

				} else if (currentProgress >= mediumProgress * 1.5) {

					seekBarV.setProgress(previousProgress);

					// Mirrors the left glide toward the maximum: from 15 with max 20 it steps 16,
					// 18, 20. The next run then starts the cycle animation and the positive heart
					// and stops rescheduling.
					toRightEnd[0] = new Runnable() {
						public void run() {

							if (seekBarV.getProgress() < maxProgress) {
								if (seekBarV.getProgress() % 2 == 0) {
									seekBarV.setProgress(seekBarV.getProgress() + 2);
								} else {
									seekBarV.setProgress(seekBarV.getProgress() + 1);
								}
							} else {
								if (one) {
									one = false;
									animCycle = AnimationUtils.loadAnimation(ctx, R.anim.cycle_to_right);
									seekBarV.startAnimation(animCycle);
									if (!heartAnimationPositive.isRunning()) {
										heartAnimationPositive.setVisible(true, true);
										heartAnimationPositive.start();
									}
								}
							}

							previousProgress = seekBarV.getProgress();

							if (one) {
								customHandler.postDelayed(this, 8);
							}
						}
					};

					customHandler.postDelayed(toRightEnd[0], 8);

				} else if (currentProgress <= mediumProgress && currentProgress >= mediumProgress
						&& currentProgress != mediumProgress) {
					seekBarV.setProgress(mediumProgress);

				} else {
					// When previousProgress equals the middle, neither runnable below is built,
					// and the one already in toMiddle is posted.
					boolean left = false;

					// The glide to the middle begins from the stored position, and its direction
					// depends on which side of the middle that position lies.
					seekBarV.setProgress(previousProgress);
					if (previousProgress < mediumProgress) {
						left = true;
					}
					if (previousProgress > mediumProgress) {
						left = false;
					}

					// Steps upward to the middle; for example, from 7 with middle 10 it goes 8 and
					// then 10.
					if (left) {
						toMiddle[0] = new Runnable() {
							public void run() {

								if (seekBarV.getProgress() < mediumProgress) {
									if (seekBarV.getProgress() % 2 == 0) {
										seekBarV.setProgress(seekBarV.getProgress() + 2);
									} else {
										seekBarV.setProgress(seekBarV.getProgress() + 1);
									}
								} else {
									if (one) {
										one = false;
										animCycle = AnimationUtils.loadAnimation(ctx, R.anim.cycle_to_right);
										seekBarV.startAnimation(animCycle);
										if (!heartAnimationNetral.isRunning()) {
											heartAnimationNetral.setVisible(true, true);
											heartAnimationNetral.start();
										}
									}
								}

								previousProgress = seekBarV.getProgress();

								if (one) {
									customHandler.postDelayed(this, 8);
								}
							}
						};
					}
					// Steps downward to the middle, using the same odd-first rule as the other
					// glides.
					if (previousProgress > mediumProgress) {
						toMiddle[0] = new Runnable() {
							public void run() {

								if (seekBarV.getProgress() > mediumProgress) {
									if (seekBarV.getProgress() % 2 == 0) {
										seekBarV.setProgress(seekBarV.getProgress() - 2);
									} else {
										seekBarV.setProgress(seekBarV.getProgress() - 1);
									}
								} else {
									if (one) {
										one = false;
										animCycle = AnimationUtils.loadAnimation(ctx, R.anim.cycle_to_left);
										seekBarV.startAnimation(animCycle);
										if (!heartAnimationNetral.isRunning()) {
											heartAnimationNetral.setVisible(true, true);
											heartAnimationNetral.start();
										}
									}
								}

								previousProgress = seekBarV.getProgress();

								if (one) {
									customHandler.postDelayed(this, 8);
								}
							}
						};
					}

					customHandler.postDelayed(toMiddle[0], 8);
				}

				// Runs right after posting, so the glide's first step has not happened yet.
				previousProgress = mediumProgress;
				dontclick[0] = new Runnable() {
					public void run() {
						seekBarV.setEnabled(true);
					}
				};

				// The bar ignores touches for 400 ms after each release. The runnable posted below
				// turns it back on, unless a new touch cancels it first.
				seekBarV.setEnabled(false);

				customHandler.postDelayed(dontclick[0], 400);

			}
		});

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Navigation stays locked for as long as this screen is started; onStop unlocks it.
		TaxiSoftApp.getApp(this).getMainNavigationController().disableNavigation(true);
		_orderUpdated = TaxiSoftApp.getApp(this).getCurrentOrder().getEvent().NextOnUI(new TaskRunnable<TaskResult<ActiveOrder>, Void>() {
			@Override
			protected Void run(TaskResult<ActiveOrder> p) throws Exception {
				updateViews();
				return null;
			}
		});
		// Fills the views at once, without waiting for the next order event.
		updateViews();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancelling the subscription and clearing the field lets the next onStart subscribe again
		// without leaving a second listener.
		TaxiSoftApp.getApp(this).getMainNavigationController().disableNavigation(false);
		if(_orderUpdated != null){
			_orderUpdated.cancel();
			_orderUpdated = null;
		}
	}



	@Override
	public boolean handleBack() {
		// Returning true consumes back presses, so the only way forward is the finish button.
		return true;
	}

	/**
	 * Returns without touching any view when there is no app or no current order. Each call
	 * rewrites every field, so it can run on every order event.
	 */
	private void updateViews() {
		TaxiSoftApp app = TaxiSoftApp.getApp(this);
		if(app == null)return;
		ActiveOrder order = app.getCurrentOrder().getValue();
		if(order == null)return;

		app.getMainNavigationController().setTitle(this, getString(R.string.order_finish_title));

		_tariff.setText(getString(R.string.tarif_name)+" "+order.getRate().getName());
		_tariff_info.setText(getStringInfoTariff(order));
		_price.setText(getPrice(order.getPrice()));
		_currency.setText(order.getRate().currency().sign());

		if(order.getClientName() != null && !order.getClientName().isEmpty()) {
			_client.setText(order.getClientName());
		} else {
			_client.setText("");
		}
		if(order.getAvatar() != null && !order.getAvatar().isEmpty()){
			// The avatar URL is kept in the view tag, so an event that carries the same URL does
			// not start another download.
			String cur = (String)_avatar.getTag();
			if(cur == null || !cur.equals(order.getAvatar())) {
				_avatar.setTag(order.getAvatar());
				ImageUtils.LoadImage(order.getAvatar()).NextOnUI(new TaskRunnable<TaskResult<Bitmap>, Void>() {
					@Override
					protected Void run(TaskResult<Bitmap> input) throws Exception {
						// The tag check drops a late download whose URL is no longer the current
						// avatar.
						if(input.isComplete() && order.getAvatar().equals(_avatar.getTag())) {
							_avatar.setImageBitmap(input.getResult());
						}
						return null;
					}
				});
			}

		}

		// metersToUnits returns its input, so this shows whole meters with no decimals, in the
		// default locale.
		_toDist.setText(String.format("%.0f", metersToUnits(order.getPrices().getDistance())));
		// The order's total time is divided by 1000 before formatting, so it is treated as
		// milliseconds.
		_toTime.setText(OrderUtils.formatSecondsToDurationText(
				(double)order.getPrices().getTotalTimeAfterRide() / 1000, getString(R.string.time_h), getString(R.string.time_m))
		);
		if(order.getFrom() == null){
			_from.setText(R.string.order_curb);
		} else {
			_from.setText(order.getFrom().getName());
		}

		_to.setText(order.formatToAddresses(getResources().getString(R.string.order_free)));
		// Joins the markup names in index order with ", ". Two markups A and B show as "A, B", and
		// none shows an empty comment.
		SparseArray<Markup> markups =  order.getAppliedMarkups();
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < markups.size(); i++) {
			Markup m = markups.valueAt(i);
			if(sb.length() > 0){
				sb.append(", ");
			}
			sb.append(m.getName());
		}
		if(sb.length() > 0) {
			_comment.setText(sb.toString());
		} else {
			_comment.setText("");
		}
	}

	private String getPrice(double price) {
		String money;
		// A price with any fractional part shows two decimals, and a whole price shows none: 150.5
		// gives "150.50" and 150.0 gives "150".
		if (price - (int) price > 0)
			money = String.format("%.2f", price);
		else
			money = String.format("%.0f", price);
		String rub;
		// Below API 22 a text currency string is used, and from 22 on the symbol string is used;
		// either is appended directly after the number.
		if (android.os.Build.VERSION.SDK_INT < 22)
			rub = getString(R.string.rub);
		else
			rub = getString(R.string.rub_symbol);
		return money + rub;
	}
	private String getStringInfoTariff(ActiveOrder activeOrder) {
		// The result is the same fixed resource string for every order; the order argument is not
		// read.
		String history = getString
				(R.string.tariff_info_one);

		return history;
	}
	/**
	 * Does nothing without a current order. Otherwise the raw seek bar progress becomes the
	 * rating, or 0 when the company settings do not require rating.
	 */
	private void onSuccess(TaxiSoftApp app){
		ActiveOrder o = app.getCurrentOrder().getValue();
		if(o == null)return;
		if(app.getCompanySettings().getValue().isNeedClientRating()){
			this.seekBar.setVisibility(View.VISIBLE);
			finish(this.seekBar.getProgress(), app);
		} else {
			seekBar.setVisibility(View.INVISIBLE);
			finish(0, app);
		}

	}

	/**
	 * Reads the current order again, so a finish with no active order is a no-op.
	 */
	public void finish(float rating, TaxiSoftApp app) {
		ActiveOrder o = app.getCurrentOrder().getValue();
		if(o == null)return;
		o.finish(rating, false);
	}

	private static double metersToUnits(double meters) {
		return meters;
	}


	int count = 0;


	/**
	 * Each run invalidates the seek bar and reposts itself with no delay, so it keeps redrawing
	 * until it is removed from the handler.
	 */
	class SeekBarInvalidator implements Runnable {

		final FinishOrderView2 view;
		final Handler handler;

		SeekBarInvalidator(FinishOrderView2 view, Handler handler) {
			this.view = view;
			this.handler = handler;
		}

		@Override
		public void run() {
			this.view.seekBar.invalidate();
			this.handler.postDelayed(this, 0);
		}
	}

	/**
	 * Holds the view only through a weak reference, so the handler alone does not keep the view
	 * reachable.
	 */
	static class MyHandler extends Handler {

		WeakReference<FinishOrderView2> wrActivity;

		public MyHandler(FinishOrderView2 activity) {
			wrActivity = new WeakReference<FinishOrderView2>(activity);
		}
	}
}
