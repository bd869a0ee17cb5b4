/*
 * Keeps one text-size multiplier per font group, stores them in a private SharedPreferences file
 * and applies them to TextViews as layouts are inflated. init loads every group's multiplier once
 * into a static sparse array keyed by group id. setup also installs an inflater factory that
 * creates views, scales TextViews by their fontGroup attribute and wires delayed clicks. init must
 * run before the get, set and apply methods, since the array is null until then;
 * setGroupMultiplier changes memory only, until save writes it.
 */
package rf.taxisoft.driver.android_base.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.ClickBehavior;
import rf.taxisoft.driver.android_base.core.Logger.Logger;

public class FontSizes {
	private static final String PREF_NAME = "FONTS";
	/**
	 * Group id 3 gives the key "FONT_3".
	 */
	private static final String PROPERTY_FORMAT = "FONT_%s";
	public static final String NAMESPACE = "http://schemas.android.com/apk/res-auto";
	public static final String ATTRIBUTE_DELAYED_CLICK = "delayedClick";
	public static final String ATTRIBUTE_FONT_GROUP = "fontGroup";
	public static final float MIN_MULTIPLIER = 0.5f;
	public static final float MAX_MULTIPLIER = 2.5f;

	private static final Logger logger = Logger.getForCurrentClass();

	private static SparseArray<Float> _groupSizes;

	public enum FontSizesGroups {
		/**
		 * Id -1 with no flags: not configurable, and applyFontSize skips it.
		 */
		Ignored(-1, R.string.settings_font_ignored, 0),
		DefaultGroup(0, R.string.settings_font_main, 1),
		ButtonsGroup(1, R.string.settings_font_buttons, 1),
		MenuGroup(2, R.string.settings_font_menu, 1),
		OrderInfoGroup(3, R.string.settings_font_order, 1),
		OrderFinishGroup(4, R.string.settings_font_cheque, 1),
		ListsGroup(5, R.string.settings_font_lists, 1),
		ZonesGroup(6, R.string.settings_font_zones, 1);

		public static final int FLAG_IS_CONFIGURABLE = 1;

		private int _id;
		private int _nameRes;
		private int _flags;

		FontSizesGroups(int id, int nameRes, int flags) {
			_id = id;
			_nameRes = nameRes;
			_flags = flags;
		}

		public int getId() {
			return _id;
		}

		public int getNameRes() {
			return _nameRes;
		}

		/**
		 * Виден ли пользователю.
		 * Если нет, прикладываешь, но не настраиваешь. Если да - настраиваешь
		 * @return true если да.
		 */
		public boolean isConfigurable() {
			return (_flags & FLAG_IS_CONFIGURABLE) == FLAG_IS_CONFIGURABLE;
		}


		public static FontSizesGroups getGroupById(int groupId) {
			// An unknown id, such as a fontGroup of 9, falls back to DefaultGroup.
			FontSizesGroups result = ALL_GROUPS.get(groupId);
			if (null != result) {
				return result;
			} else {
				return DefaultGroup;
			}
		}

		private static SparseArray<FontSizesGroups> getGroups() {
			SparseArray<FontSizesGroups> result = new SparseArray<>(FontSizesGroups.values().length);
			for(FontSizesGroups _group : FontSizesGroups.values()) {
				result.put(_group.getId(), _group);
			}
			return result;
		}

		private static List<FontSizesGroups> getConfigurable() {
			List<FontSizesGroups> result = new ArrayList<>(FontSizesGroups.values().length-1);
			for(FontSizesGroups _group : FontSizesGroups.values()) {
				if (_group.isConfigurable()) {
					result.add(_group);
				}
			}
			return result;
		}

		/**
		 * Enum static fields are initialised after the constants, so values() is ready when these
		 * are built.
		 */
		public static final SparseArray<FontSizesGroups> ALL_GROUPS = getGroups();
		public static final List<FontSizesGroups> CONFIGURABLE = getConfigurable();
	}

	public static void init(Context context) {
		if(null == _groupSizes) {
			SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			_groupSizes = new SparseArray<>(FontSizesGroups.values().length);
			for(FontSizesGroups _group : FontSizesGroups.values()) {
				// A group with no stored value gets 1.0; Ignored is loaded too, under the key
				// "FONT_-1".
				_groupSizes.put(_group.getId(), pref.getFloat(String.format(PROPERTY_FORMAT, _group.getId()), 1.0f));
			}
		}
	}

	public static void setup(Context context) {
		init(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(null == inflater) return;
		// LayoutInflater.setFactory allows one factory per inflater and throws if one is already
		// set.
		inflater.setFactory(new ViewFactory());
	}

	public static void save(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		for(FontSizesGroups _group : FontSizesGroups.values()) {
			Float coeff = _groupSizes.get(_group.getId());
			if(null != coeff) {
				edit.putFloat(String.format(PROPERTY_FORMAT, _group.getId()), coeff);
			}
		}
		// commit writes synchronously, and only for groups that have an entry in memory.
		edit.commit();
	}

	public static void setGroupMultiplier(FontSizesGroups group, float multiplier) {
		_groupSizes.put(group.getId(), multiplier);
	}

	public static float getGroupMultiplier(FontSizesGroups group) {
		return _groupSizes.get(group.getId());
	}

	private static final String[] sClassPrefixList = {
			"android.widget.",
			"android.webkit."
	};

	public static void applyFontSize(TextView view, float originSize, FontSizesGroups group) {
		if(FontSizesGroups.Ignored != group) {
			// -1000 is the marker for a group with no entry in the array, which leaves the text
			// size unchanged.
			final float multiplier = _groupSizes.get(group.getId(), -1000.0f);
			if(multiplier != -1000.0) {
				// Sizes are in pixels: an origin of 42 px with a multiplier of 1.5 becomes 63 px.
				view.setTextSize(TypedValue.COMPLEX_UNIT_PX, originSize * multiplier);
			}
		}
	}

	public static void applyFontSize(TextView view, FontSizesGroups group) {
		final float originSize = view.getTextSize();
		applyFontSize(view, originSize, group);
	}

	static class ViewFactory implements LayoutInflater.Factory {

		@Override
		public View onCreateView(String name, Context context, AttributeSet attrs) {
			try {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = null;
				// A name without a dot is tried with the android.widget. and android.webkit.
				// prefixes, then android.view.; for example, "View" ends as android.view.View
				// after the first two lookups fail.
				if(-1 == name.indexOf('.')) {
					for(final String prefix : sClassPrefixList) {
						try {
							view = inflater.createView(name, prefix, attrs);
							if(null != view) break;
						} catch (ClassNotFoundException ignore) { }
					}
					if(null == view) {
						view = inflater.createView(name, "android.view.", attrs);
					}
				} else {
					// A fully qualified name, such as a custom view, is created as given.
					view = inflater.createView(name, null, attrs);
				}
				if(view instanceof TextView) {
					// A missing fontGroup reads as 0, so TextViews without the attribute are
					// scaled by DefaultGroup.
					int group = attrs.getAttributeIntValue(NAMESPACE, ATTRIBUTE_FONT_GROUP, 0);
					applyFontSize((TextView) view, FontSizesGroups.getGroupById(group));
				}
				// -1 means no delayedClick attribute, and the view keeps its normal click
				// handling.
				int delayedClickDelay = attrs.getAttributeIntValue(NAMESPACE, ATTRIBUTE_DELAYED_CLICK, -1);
				if(-1 != delayedClickDelay) {
					ClickBehavior.setupView(view, delayedClickDelay);
				}
				return view;
			} catch (Exception ex) {
				logger.error(ex, "Fail on %s", name);
				return null;
			}
		}
	}
}
