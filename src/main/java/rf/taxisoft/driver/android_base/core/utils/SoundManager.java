/*
 * Keeps one notification sound per app event, lets callers change it, stores each choice in a
 * preferences store and plays it through MediaPlayer. A sound is either none, a bundled raw
 * resource or a system ringtone URI. Each is saved as its class's canonical name followed by its
 * toSave fields, joined with ';', and is rebuilt by splitting on ';' and picking a factory keyed
 * by that name. The constructor loads every event, so getSound then gives the stored choice or the
 * event's default, and setSound updates memory and storage together.
 */
package rf.taxisoft.driver.android_base.core.utils;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rf.taxisoft.driver.android.core.R;
import rf.taxisoft.driver.android_base.core.Logger.Logger;
import rf.taxisoft.driver.android_base.core.store.SharedPreferencesStore;

public class SoundManager {

    /**
     * The silent choice: createPlayer returns null, which playSound treats as nothing to play, and
     * toSave is empty, so the stored string is just the class name and a trailing ';'.
     */
    public static class NoSound implements ISound {

        @Override
        public String getName(Context context) {
            return context.getString(R.string.sound_name_none);
        }

        @Override
        public String toSave(String fmt) {
            return "";
        }

        @Override
        public boolean equals(Object object) {
            // Every NoSound instance is equal to every other, so the shared noSound constant
            // matches any other instance.
            return this == object || object instanceof NoSound;
        }

        @Override
        public MediaPlayer createPlayer(Context context) {
            return null;
        }
    }

    /**
     * A sound packaged in the app's raw resources; the name resource is used only for display and
     * saving.
     */
    public static class EmbedSound implements ISound {

        private final int _nameResId;
        private final int _resId;

        public EmbedSound(int nameResId, int resId) {
            _nameResId = nameResId;
            _resId = resId;
        }

        @Override
        public String getName(Context context) {
            return context.getString(_nameResId);
        }

        @Override
        public MediaPlayer createPlayer(Context context) {
            return MediaPlayer.create(context, _resId);
        }

        @Override
        public String toSave(String fmt) {
            // With ';' as fmt this gives the two numeric parts that the EmbedSound factory reads
            // back at indexes 1 and 2.
            return "" + _nameResId + fmt + _resId;
        }

        @Override
        public boolean equals(Object object) {
            // Only the raw resource id counts, so two entries that have different name resources
            // but the same audio are equal.
            return this == object || (object instanceof EmbedSound && _resId == ((EmbedSound) object)._resId);
        }
    }

    /**
     * A system ringtone given by a title and a URI string; playback and equality use only the
     * parsed URI.
     */
    public static class RingtoneSound implements ISound {

        private final String _name;
        private final Uri _uri;

        public RingtoneSound(String name, String uri) {
            _name = name;
            _uri = Uri.parse(uri);
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public MediaPlayer createPlayer(Context context) {
            return MediaPlayer.create(context, _uri);
        }

        @Override
        public String toSave(String fmt) {
            return _name + fmt + _uri;
        }

        @Override
        public boolean equals(Object object) {
            return this == object || (object instanceof RingtoneSound && _uri.equals(((RingtoneSound) object)._uri));
        }
    }

    private static interface ISoundFactory {
        ISound create(List<String> parts);
    }

    public static interface ISound {

        public String getName(Context context);
        public String toSave(String fmt);
        public MediaPlayer createPlayer(Context context);
    }

    /**
     * Maps a sound class's canonical name, which saveSound writes first, to the code that rebuilds
     * an instance from the split parts.
     */
    private final Map<String, ISoundFactory> _factories = new HashMap<String, ISoundFactory>();


    private static final Logger logger = Logger.getForCurrentClass();
    private static final ISound noSound = new NoSound();
    private static final ISound embedNewOrder = new EmbedSound(R.string.sound_name_neworder, R.raw.neworder);
    private static final ISound embedOrdersUpdated = new EmbedSound(R.string.sound_name_ordersupdated, R.raw.listupdated);

    public enum Event {
        NewOrder(embedNewOrder, R.string.sound_event_new_order),
        OrdersUpdated(embedOrdersUpdated, R.string.sound_event_orders_updated),
        OrderAssigned(embedNewOrder, R.string.sound_event_order_assigned),
        OrderUnassigned(embedNewOrder, R.string.sound_event_order_unassigned),
        NewMessage(embedNewOrder, R.string.sound_event_new_message)
        ;

        private final ISound _def;
        private final int _nameRes;

        Event(ISound def, int nameRes) {
            _def = def;
            _nameRes = nameRes;
        }

        public ISound defaultSound() {
            return _def;
        }
        public int getEventNameRes() { return _nameRes; }
    }

    private Context _context;
    /**
     * The constructor fills this for every Event, so lookups by event find an entry from then on.
     */
    private final Map<Event, ISound> _sounds = new HashMap<Event, ISound>(Event.values().length);
    private final SharedPreferencesStore _store;

    public SoundManager(Context context) {
        _context = context;
        _store = new SharedPreferencesStore(context, "SoundManager");

        // Factories must be registered before the loading loop below, because loadSound looks each
        // stored class name up in this map; the NoSound factory ignores the parts and returns the
        // shared instance.
        _factories.put(NoSound.class.getCanonicalName(), new ISoundFactory() {
            @Override
            public ISound create(List<String> parts) {
                return noSound;
            }
        });
        _factories.put(EmbedSound.class.getCanonicalName(), new ISoundFactory() {
            @Override
            public ISound create(List<String> parts) {
                // Parts are [class name, name resource id, raw resource id]; parseInt throws if a
                // stored part is not a number.
                return new EmbedSound(Integer.parseInt(parts.get(1)), Integer.parseInt(parts.get(2)));
            }
        });
        _factories.put(RingtoneSound.class.getCanonicalName(), new ISoundFactory() {
            @Override
            public ISound create(List<String> parts) {
                // The URI is always the last part; whatever lies between it and the class name is
                // the title, which may be empty or contain the delimiter.
                return new RingtoneSound(TextUtils.join(";", parts.subList(1, parts.size() - 1)), parts.get(parts.size() - 1));
            }
        });



        // An event with nothing stored, or with a class name that has no factory, gets its enum
        // default.
        for (Event e : Event.values()) {
            _sounds.put(e, loadSound(e, e.defaultSound()));
        }
    }

    public ISound getSound(Event event) {
        return _sounds.get(event);
    }

    public void setSound(Event event, ISound sound) {
        _sounds.put(event, sound);
        saveSound(event, sound);
    }

    /**
     * Lists the choices for selection: none, the two bundled sounds, then one RingtoneSound per
     * row of the RingtoneManager cursor, whose columns 0, 1 and 2 are id, title and base URI, so
     * id 12 appends '/12' to the base URI.
     */
    public List<ISound> getSounds() {
        List<ISound> res = new ArrayList<ISound>();

        res.add(noSound);
        res.add(embedNewOrder);
        res.add(embedOrdersUpdated);

        RingtoneManager mgr = new RingtoneManager(_context);
        Cursor cur = mgr.getCursor();
        while (cur.moveToNext()) {
            ISound sound = new RingtoneSound(cur.getString(1), cur.getString(2) + "/" + cur.getString(0));
            res.add(sound);
        }
        cur.close();

        return res;
    }

    public void playSound(Event event) {
        // The orders-updated event is never played
        if (Event.OrdersUpdated == event) {
            return;
        }

        // The event's display name is resolved only for the log lines.
        final String name = _context.getString(event.getEventNameRes());
        logger.debug("playSound %s", name);

        final ISound sound = _sounds.get(event);
        if (sound != null) {
            MediaPlayer mp = sound.createPlayer(_context);
            // Null means NoSound, or that MediaPlayer.create could not prepare the resource or
            // URI; in either case nothing plays.
            if (mp == null) {
                return;
            }
            // No reference to the player is kept, so it is stopped and released only when playback
            // completes.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    logger.debug("playSound %s onCompletion", name);
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
            });
            mp.start();
        }
    }

    private void saveSound(Event event, ISound sound) {
        // For example, a ringtone titled Bell is stored as the canonical class name, then
        // ';Bell;', then its URI, under the event's enum name, and it is committed at once.
        _store.putString(event.name(), sound.getClass().getCanonicalName() + ";" + sound.toSave(";"));
        _store.commit();
    }

    private ISound loadSound(Event event, ISound def) {
        // A null value means this event was never saved.
        String value = _store.getString(event.name(), null);
        if (value != null) {
            // splitString drops empty pieces, so a saved NoSound yields one part and a ringtone
            // with an empty title yields only the class name and the URI.
            List<String> parts = StringUtils.splitString(value, ";");
            ISoundFactory factory = _factories.get(parts.get(0));
            if (factory != null) {
                return factory.create(parts);
            }
        }
        return def;
    }
}
