/*
 * Plays the app's signal sounds through two instances, MESSAGES and ORDERS. Each instance has its
 * own SharedPreferences file holding an enabled flag, the chosen sound id and a volume percent.
 * All instances share one static current-player slot, guarded by the class lock. Starting any
 * sound stops the current one, and a sound without its own level is skipped while an own-level
 * sound is playing. Own-level sounds use the alarm stream, whose system volume is raised to the
 * chosen percent and restored on release. Other sounds play as notifications, with the gain set on
 * the player.
 */
package rf.taxisoft.driver.android_base.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import rf.taxisoft.driver.android.core.R;
import rf.taxisoft.driver.android_base.core.Logger.Logger;

/**
 * Единый звуковой сигнал приложения.
 *
 * Звуков два класса: со своим уровнем громкости (будильник) – заказ, оффер, вызов;
 * и общий – уведомление – играется по системной громкости.
 *
 * Предпочтения (в SharedPreferences сигнала): {@link #enabled(Context)}
 * ({@value #KEY_ENABLED}) –
 * переключатель, {@link #selected(Context)} ({@value #KEY_SOUND}) – звук и
 * {@link #volume(Context)} ({@value #KEY_VOLUME}) – громкость 10-100%.
 */
public final class SignalSound {

	public static final String SYSTEM = "system";
	public static final String BELL = "bell";
	public static final String DROP = "drop";
	public static final String BEEP = "beep";
	public static final String MESSAGE = "message";
	public static final String MELODY = "melody";
	public static final String CLASSIC = "classic";
	public static final String LOUD = "loud";
	public static final String SIGNATURE = "signature";
	public static final String CHIME = "chime";
	public static final String SIREN = "siren";
	public static final String PHONE = "phone";
	public static final String CALL = "call";
	public static final String ASSIGNED = "assigned";


	/**
	 * clampVolume keeps both stored and newly set volumes within 10..100 percent.
	 */
	static final int DEFAULT_VOLUME = 100;
	static final String KEY_ENABLED = "enabled";
	static final String KEY_SOUND = "sound";
	static final String KEY_VOLUME = "volume";

	/** Обычные уведомления приложения. */
	public static final SignalSound MESSAGES = new SignalSound(
			"message_sound", false, true,
			SYSTEM,
			SYSTEM, MELODY, BEEP, BELL, DROP, MESSAGE, SYSTEM);

	/** Заказ, оффер, вызов – звук со своим уровнем громкости. */
	public static final SignalSound ORDERS = new SignalSound(
			"order_sound", true, false,
			LOUD,
			LOUD, SIGNATURE, CHIME, SIREN, PHONE, CALL, ASSIGNED, BELL, CLASSIC, SYSTEM);

	private final String preferences;
	/**
	 * Selects alarm usage and the system alarm volume instead of per-player gain, and lets this
	 * sound block the non-own-level class.
	 */
	public final boolean ownLevel;
	/**
	 * When false, enabled() always returns true and the stored toggle is ignored.
	 */
	public final boolean switchable;
	private final String fallback;
	/**
	 * The ids that normalize accepts. Any other id maps to fallback.
	 */
	private final String[] ids;

	private SignalSound(
			final String preferences,
			final boolean ownLevel, final boolean switchable,
			final String fallback, final String... ids) {
		this.preferences = preferences;
		this.ownLevel = ownLevel;
		this.switchable = switchable;
		this.fallback = fallback;
		this.ids = ids;
	}

	private SharedPreferences prefs(final Context context) {
		return context.getApplicationContext()
				.getSharedPreferences(preferences, Context.MODE_PRIVATE);
	}

	/** Стабильные id звуков. */
	public String[] ids() {
		// Returns a copy, so callers cannot change the array that normalize checks.
		return ids.clone();
	}

	public boolean enabled(final Context context) {
		return !switchable || prefs(context).getBoolean(KEY_ENABLED, true);
	}

	public void setEnabled(final Context context, final boolean on) {
		prefs(context).edit().putBoolean(KEY_ENABLED, on).apply();
	}

	/** Id выбранного звука, неизвестный id соскакивает на дефолт. */
	public String selected(final Context context) {
		// The stored id is checked again on read, so "siren" stored for MESSAGES reads as
		// "system".
		return normalize(prefs(context).getString(KEY_SOUND, fallback));
	}

	public void select(final Context context, final String id) {
		prefs(context).edit().putString(KEY_SOUND, normalize(id)).apply();
	}

	public int volume(final Context context) {
		// For example, a stored 150 reads as 100 and a stored 5 reads as 10.
		return clampVolume(prefs(context).getInt(KEY_VOLUME, DEFAULT_VOLUME));
	}

	public void setVolume(final Context context, final int percent) {
		prefs(context).edit().putInt(KEY_VOLUME, clampVolume(percent)).apply();
	}

	/**
	 * A null id matches no known id and so returns fallback.
	 */
	String normalize(final String id) {
		for (final String known : ids) {
			if (known.equals(id)) {
				return known;
			}
		}
		return fallback;
	}

	static int clampVolume(final int percent) {
		return Math.max(10, Math.min(100, percent));
	}

	/** Сигнал по предпочтениям из профиля. */
	public void play(final Context context) {
		// Order of checks: a disabled signal only logs; a notification-class sound does not cut
		// off a sounding order signal; otherwise the selected sound plays.
		if (!enabled(context)) {
			logger.debug("%s off", preferences);
		} else if (!ownLevel && orderSounding()) {
			logger.debug("%s skipped: an order signal is sounding", preferences);
		} else {
			play(context, selected(context));
		}
	}

	/** Идет звук класса «свой уровень» - общему поверх не место. */
	private static synchronized boolean orderSounding() {
		// The slot is cleared by release after completion, error or stop, so this reports only a
		// sound that is still current.
		return _playing != null && _playingKind != null && _playingKind.ownLevel;
	}

	/**
	 * Проигрывает звук id: новый сигнал обрывает предыдущий.
	 *
	 * @return удалось ли запустить (ошибки пишутся в logger)
	 */
	public boolean play(final Context context, final String id) {
		// Setup runs under the same class lock as stop, release and isPlaying, so the shared
		// fields change together.
		synchronized (SignalSound.class) {
			final Context app = context.getApplicationContext();
			// Stops the previous signal of either class before the new one starts.
			stop();
			final MediaPlayer player = new MediaPlayer();
			try {
				player.setAudioAttributes(new AudioAttributes.Builder()
						.setUsage(ownLevel
								? AudioAttributes.USAGE_ALARM
								: AudioAttributes.USAGE_NOTIFICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build());
				// 0 means no bundled resource, so the phone's notification sound is used instead.
				final int raw = raw(normalize(id));
				if (raw != 0) {
					final AssetFileDescriptor sound =
							app.getResources().openRawResourceFd(raw);
					player.setDataSource(sound.getFileDescriptor(),
							sound.getStartOffset(), sound.getLength());
					// The descriptor can be closed right after setDataSource, because the player
					// keeps its own duplicate of it.
					sound.close();
				} else {
					// Tries the user's actual default notification sound first, then the system
					// default URI. If neither exists, the catch block logs the problem and returns
					// false.
					Uri systemSound = RingtoneManager.getActualDefaultRingtoneUri(
							app, RingtoneManager.TYPE_NOTIFICATION);
					if (systemSound == null) {
						systemSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					}
					if (systemSound == null) {
						throw new IllegalStateException("no notification sound on the phone");
					}
					player.setDataSource(app, systemSound);
				}
				// For example, a volume of 40 gives a gain of 0.4 on each channel for
				// notification-class sounds. Own-level sounds change the alarm stream instead.
				if (ownLevel) {
					raiseAlarm(app, volume(app));
				} else {
					final float gain = volume(app) / 100f;
					player.setVolume(gain, gain);
				}
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						release(mp);
					}
				});
				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						release(mp);
						return true; //иначе все равно позовется onCompletion
					}
				});
				player.prepare();
				player.start();
				// The shared fields are set only after start succeeds, so a failed setup leaves no
				// current player.
				_playing = player;
				_playingId = normalize(id);
				_playingKind = this;
				logger.debug("%s %s at %d%%",
						preferences, id, volume(app));
				return true;
			} catch (final Exception e) {
				logger.error(e, "%s %s", preferences, id);
				// stop() already emptied the slot, so this release also restores an alarm volume
				// that raiseAlarm may have just changed.
				release(player);
				return false;
			}
		}
	}

	/** Звучит ли сейчас этот id. */
	public static synchronized boolean isPlaying(final String id) {
		// Compares against the normalized id recorded at start, so an unknown id passed to play is
		// reported under its fallback. id must be non-null.
		return _playing != null && id.equals(_playingId);
	}

	/** Остановить звучащий сигнал. */
	public static synchronized void stop() {
		final MediaPlayer player = _playing;
		if (player == null) {
			return;
		}
		try {
			// isPlaying can throw when the player is in an invalid state, which the catch absorbs.
			if (player.isPlaying()) {
				player.stop();
			}
		} catch (final Exception ignore) {
			//шедший и так кончился - не беда
		}
		release(player);
	}

	/** Освобождает плеер; состояние сбрасывается, только если он текущий. */
	private static synchronized void release(final MediaPlayer player) {
		// Only the current player clears the shared fields, so releasing an older player leaves a
		// newer sound's state intact.
		if (_playing == player) {
			_playing = null;
			_playingId = null;
			_playingKind = null;
		}
		try {
			player.release();
		} catch (final Exception ignore) {
			//не освободился - не беда
		}
		// The alarm volume is restored only once no sound is current.
		if (_playing == null) {
			restoreAlarm();
		}
	}

	/** Ставит громкость будильника в процентах от максимума, прежнюю запоминает для восстановления. */
	private static void raiseAlarm(final Context app, final int percent) {
		// Restores any earlier raise first, so _restoreAlarm holds the user's original level and
		// not a level that was already raised.
		restoreAlarm();
		_audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		try {
			if (_audio == null) {
				return;
			}
			// For example, with a maximum of 7 at 40%, 7 * 40 / 100 = 2.8 rounds to 3. The floor
			// of 1 keeps the alarm from being set to silence.
			final int steady = Math.max(1, Math.round(
					_audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * percent / 100f));
			final int was = _audio.getStreamVolume(AudioManager.STREAM_ALARM);
			if (steady != was) {
				_audio.setStreamVolume(AudioManager.STREAM_ALARM, steady, 0);
				// The original level is saved only when it actually changed, so nothing is
				// restored when it already matched.
				_restoreAlarm = was;
			}
		} catch (final Exception e) {
			logger.error(e, "alarm volume %d%%", percent);
		}
	}

	/** Возвращает громкость будильника, запомненную в raiseAlarm. */
	private static void restoreAlarm() {
		if (_restoreAlarm >= 0 && _audio != null) {
			try {
				_audio.setStreamVolume(AudioManager.STREAM_ALARM, _restoreAlarm, 0);
			} catch (final Exception ignore) {
				//не вернулась - не беда
			}
			// -1 means no alarm volume is waiting to be restored.
			_restoreAlarm = -1;
		}
	}

	private static int raw(final String id) {
		switch (id) {
			case SIGNATURE:
				return R.raw.bc_offer;
			case CHIME:
				return R.raw.order_sound_chime;
			case SIREN:
				return R.raw.order_sound_siren;
			case PHONE:
				return R.raw.order_sound_phone;
			case LOUD:
				return R.raw.order_sound_loud;
			case MESSAGE:
				return R.raw.bc_message;
			case MELODY:
				return R.raw.msg_sound_melody;
			case BEEP:
				return R.raw.msg_sound_beep;
			case BELL:
				return R.raw.msg_sound_bell;
			case DROP:
				return R.raw.msg_sound_drop;
			case CALL:
				return R.raw.bc_call;
			case ASSIGNED:
				return R.raw.bc_assigned;
			case CLASSIC:
				return R.raw.neworder;
			default:
				return 0; //system и все лишнее - в уведомлении
		}
	}

	/**
	 * State of the single sounding signal, read and written under the class lock by play, stop and
	 * release.
	 */
	private static SignalSound _playingKind;
	private static MediaPlayer _playing;
	private static String _playingId;
	private static AudioManager _audio;
	private static int _restoreAlarm = -1;
	private static final Logger logger = Logger.getForCurrentClass();
}
