/*
 * Builds and shows a searchable picker of country dial codes, and looks up entries by dial code. A
 * static table of Code entries is the only data source. getCodes returns that table as listed, or,
 * once a context is available, a copy sorted by name that is then kept for the life of the
 * process. show turns each entry into a row string of flag, localized name and code, and passes
 * the rows to CountryAdapter, whose substring filter narrows them as the user types. A click maps
 * the row text back to its entry by formatting every entry the same way and comparing, then calls
 * the listener and dismisses the dialog.
 */
package rf.taxisoft.driver.android_base.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import rf.taxisoft.driver.android_base.R;
import rf.taxisoft.driver.android_base.controls.Ui;
import rf.taxisoft.driver.android_base.controls.UiTheme;

/**
 * All members are static, so callers use the picker and the lookup without creating an instance;
 * the sorted order is shared by every caller in the process.
 */
public class SelectCodeDialog {
    /**
     * Callback that show invokes at most once per dialog, with the entry whose formatted row
     * matched the clicked one. It is package-private, so implementations must live in this
     * package.
     */
    interface OnCodeSelectedListener{
        /**
         * Receives one of the shared Code objects from the table, not a copy. By the time a click
         * arrives, show has already run getCodes with a non-null activity, so the entry's cached
         * name is set.
         */
        void OnCodeSelected(Code code);
    }

    /**
     * One table entry: dial code text, a mask, a string-resource id for the country name and a
     * flag string. All four are fixed at construction; only the cached name is filled in later.
     */
    public static class Code {
        /**
         * Dial code exactly as displayed, for example "+7" or "+1(684)". Both getByCode and the
         * row text use it verbatim, with no normalization.
         */
        private String _code;
        public String getCode(){
            return _code;
        }

        /**
         * Space-separated groups of # characters, stored per entry and returned as is by getMask.
         */
        private String _mask;
        public String getMask(){
            return _mask;
        }

        /**
         * Android string-resource id. show resolves it with getString for every row rather than
         * reading the cached name.
         */
        private int _countryRes;
        public int getCountryRes(){
            return _countryRes;
        }

        /**
         * Null until cacheName runs. Sort fills it for every entry, and because the sorted copy
         * holds the same Code objects, the entries in _codes receive it too.
         */
        private String _cachedName;
        /**
         * Returns null while no sort has happened yet, for example for an entry fetched through
         * getByCode before any dialog was shown.
         */
        public String getCachedName(){
            return _cachedName;
        }

        /**
         * Flag text placed first in each row string; it is never parsed or compared apart from the
         * whole row.
         */
        private String _flag;
        public String getFlag(){
            return _flag;
        }

        /**
         * Leaves the cached name null; anything that needs it must call cacheName first.
         */
        public Code(String code, String mask, int countryRes, String flag){
            _code = code;
            _mask = mask;
            _countryRes = countryRes;
            _flag = flag;
        }

        /**
         * Resolves the name through the given context's resources, so the language is whatever
         * that context yields at that moment. Calling it again overwrites the previous value.
         */
        public void cacheName(Context context){
            _cachedName = context.getString(getCountryRes());
        }
    }

    /**
     * getByCode compares whole strings, so an entry such as "+1(684)" is found only by that exact
     * text, not by "+1684". Some codes belong to more than one entry, and lookups return whichever
     * comes first in the order listed here. The dialog sorts a copy, so this order stays.
     */
    private static Code[] _codes = new Code[]{
            new Code("+7", "### ### ## ##", R.string.country_russia, "\uD83C\uDDF7\uD83C\uDDFA"),
            new Code("+93", "## ### ####", R.string.country_afghanistan, "\uD83C\uDDE6\uD83C\uDDEB"),
            new Code("+355", "### ### ###", R.string.country_albania, "\uD83C\uDDE6\uD83C\uDDF1"),
            new Code("+213", "## ### ####", R.string.country_algeria, "\uD83C\uDDE9\uD83C\uDDFF"),
            new Code("+1(684)", "### ####", R.string.country_american_samoa, "\uD83C\uDDE6\uD83C\uDDF8"),
            new Code("+376", "### ###", R.string.country_andorra, "\uD83C\uDDE6\uD83C\uDDE9"),
            new Code("+244", "### ### ###", R.string.country_angola, "\uD83C\uDDE6\uD83C\uDDF4"),
            new Code("+1(264)", "### ####", R.string.country_anguilla, "\uD83C\uDDE6\uD83C\uDDEE"),
            new Code("+1(268)", "### ####", R.string.country_antigua__barbuda, "\uD83C\uDDE6\uD83C\uDDEC"),
            new Code("+54", "### ### ####", R.string.country_argentina, "\uD83C\uDDE6\uD83C\uDDF7"),
            new Code("+374", "## ### ###", R.string.country_armenia, "\uD83C\uDDE6\uD83C\uDDF2"),
            new Code("+297", "### ####", R.string.country_aruba, "\uD83C\uDDE6\uD83C\uDDFC"),
            new Code("+247", "####", R.string.country_ascension, "\uD83C\uDDE6\uD83C\uDDE8"),
            new Code("+61", "# #### ####", R.string.country_australia, "\uD83C\uDDE6\uD83C\uDDFA"),
            new Code("+43", "### ### ####", R.string.country_austria, "\uD83C\uDDE6\uD83C\uDDF9"),
            new Code("+994", "## ### ## ##", R.string.country_azerbaijan, "\uD83C\uDDE6\uD83C\uDDFF"),
            new Code("+1(242)", "### ####", R.string.country_bahamas, "\uD83C\uDDE7\uD83C\uDDF8"),
            new Code("+973", "#### ####", R.string.country_bahrain, "\uD83C\uDDE7\uD83C\uDDED"),
            new Code("+880", "## ### ###", R.string.country_bangladesh, "\uD83C\uDDE7\uD83C\uDDE9"),
            new Code("+1(246)", "### ####", R.string.country_barbados, "\uD83C\uDDE7\uD83C\uDDE7"),
            new Code("+375", "## ### ## ##", R.string.country_belarus, "\uD83C\uDDE7\uD83C\uDDFE"),
            new Code("+32", "### ### ###", R.string.country_belgium, "\uD83C\uDDE7\uD83C\uDDEA"),
            new Code("+501", "### ####", R.string.country_belize, "\uD83C\uDDE7\uD83C\uDDFF"),
            new Code("+229", "## ## ####", R.string.country_benin, "\uD83C\uDDE7\uD83C\uDDEF"),
            new Code("+1(441)", "### ####", R.string.country_bermuda, "\uD83C\uDDE7\uD83C\uDDF2"),
            new Code("+975", "## ### ###", R.string.country_bhutan, "\uD83C\uDDE7\uD83C\uDDF9"),
            new Code("+591", "# ### ####", R.string.country_bolivia, "\uD83C\uDDE7\uD83C\uDDF4"),
            new Code("+387", "## #####", R.string.country_bosnia_and_herzegovina, "\uD83C\uDDE7\uD83C\uDDE6"),
            new Code("+267", "## ### ###", R.string.country_botswana, "\uD83C\uDDE7\uD83C\uDDFC"),
            new Code("+55", "## #### ####", R.string.country_brazil, "\uD83C\uDDE7\uD83C\uDDF7"),
            new Code("+1(284)", "### ####", R.string.country_british_virgin_islands, "\uD83C\uDDFB\uD83C\uDDEC"),
            new Code("+673", "### ####", R.string.country_brunei_darussalam, "\uD83C\uDDE7\uD83C\uDDF3"),
            new Code("+359", "### ### ###", R.string.country_bulgaria, "\uD83C\uDDE7\uD83C\uDDEC"),
            new Code("+226", "## ## ####", R.string.country_burkina_faso, "\uD83C\uDDE7\uD83C\uDDEB"),
            new Code("+95", "## ### ###", R.string.country_burma_myanmar, "\uD83C\uDDF2\uD83C\uDDF2"),
            new Code("+257", "## ## ####", R.string.country_burundi, "\uD83C\uDDE7\uD83C\uDDEE"),
            new Code("+855", "## ### ###", R.string.country_cambodia, "\uD83C\uDDF0\uD83C\uDDED"),
            new Code("+237", "#### ####", R.string.country_cameroon, "\uD83C\uDDE8\uD83C\uDDF2"),
            new Code("+238", "### ## ##", R.string.country_cape_verde, "\uD83C\uDDE8\uD83C\uDDFB"),
            new Code("+1(345)", "### ####", R.string.country_cayman_islands, "\uD83C\uDDF0\uD83C\uDDFE"),
            new Code("+236", "## ## ####", R.string.country_central_african_republic, "\uD83C\uDDE8\uD83C\uDDEB"),
            new Code("+235", "## ## ## ##", R.string.country_chad, "\uD83C\uDDF9\uD83C\uDDE9"),
            new Code("+56", "# #### ####", R.string.country_chile, "\uD83C\uDDE8\uD83C\uDDF1"),
            new Code("+86", "## ##### #####", R.string.country_china_prc, "\uD83C\uDDE8\uD83C\uDDF3"),
            new Code("+57", "### ### ####", R.string.country_colombia, "\uD83C\uDDE8\uD83C\uDDF4"),
            new Code("+269", "## #####", R.string.country_comoros, "\uD83C\uDDF0\uD83C\uDDF2"),
            new Code("+242", "## ### ####", R.string.country_congo_brazzaville, "\uD83C\uDDE8\uD83C\uDDEC"),
            new Code("+682", "## ###", R.string.country_cook_islands, "\uD83C\uDDE8\uD83C\uDDF0"),
            new Code("+506", "#### ####", R.string.country_costa_rica, "\uD83C\uDDE8\uD83C\uDDF7"),
            new Code("+225", "## ### ###", R.string.country_cote_d_ivoire_ivory_coast, "\uD83C\uDDE8\uD83C\uDDEE"),
            new Code("+385", "## ### ###", R.string.country_croatia, "\uD83C\uDDED\uD83C\uDDF7"),
            new Code("+53", "# ### ####", R.string.country_cuba, "\uD83C\uDDE8\uD83C\uDDFA"),
            new Code("+599", "### ####", R.string.country_curacao, "\uD83C\uDDE8\uD83C\uDDFC"),
            new Code("+357", "## ### ###", R.string.country_cyprus, "\uD83C\uDDE8\uD83C\uDDFE"),
            new Code("+420", "### ### ###", R.string.country_czech_republic, "\uD83C\uDDE8\uD83C\uDDFF"),
            new Code("+850", "#### #############", R.string.country_dpr_korea_north, "\uD83C\uDDF0\uD83C\uDDF5"),
            new Code("+243", "### ### ###", R.string.country_dem_rep_congo, "\uD83C\uDDE8\uD83C\uDDE9"),
            new Code("+45", "## ## ## ##", R.string.country_denmark, "\uD83C\uDDE9\uD83C\uDDF0"),
            new Code("+246", "### ####", R.string.country_diego_garcia, "\uD83C\uDDE9\uD83C\uDDEC"),
            new Code("+253", "## ## ## ##", R.string.country_djibouti, "\uD83C\uDDE9\uD83C\uDDEF"),
            new Code("+1(767)", "### ####", R.string.country_dominica, "\uD83C\uDDE9\uD83C\uDDF2"),
            new Code("+18", "##### ####", R.string.country_dominican_republic, "\uD83C\uDDE9\uD83C\uDDF4"),
            new Code("+670", "### #####", R.string.country_east_timor, "\uD83C\uDDF9\uD83C\uDDF1"),
            new Code("+593", "## ### ####", R.string.country_ecuador_, "\uD83C\uDDEA\uD83C\uDDE8"),
            new Code("+20", "### ### ####", R.string.country_egypt, "\uD83C\uDDEA\uD83C\uDDEC"),
            new Code("+503", "## ## ####", R.string.country_el_salvador, "\uD83C\uDDF8\uD83C\uDDFB"),
            new Code("+240", "## ### ####", R.string.country_equatorial_guinea, "\uD83C\uDDEC\uD83C\uDDF6"),
            new Code("+291", "# ### ###", R.string.country_eritrea, "\uD83C\uDDEA\uD83C\uDDF7"),
            new Code("+372", "#### ####", R.string.country_estonia_, "\uD83C\uDDEA\uD83C\uDDEA"),
            new Code("+251", "## ### ####", R.string.country_ethiopia, "\uD83C\uDDEA\uD83C\uDDF9"),
            new Code("+691", "### ####", R.string.country_f_s_micronesia, "\uD83C\uDDEB\uD83C\uDDF2"),
            new Code("+500", "#####", R.string.country_falkland_islands, "\uD83C\uDDEB\uD83C\uDDF0"),
            new Code("+298", "### ###", R.string.country_faroe_islands, "\uD83C\uDDEB\uD83C\uDDF4"),
            new Code("+679", "## #####", R.string.country_fiji, "\uD83C\uDDEB\uD83C\uDDEF"),
            new Code("+358", "### ### ## ##", R.string.country_finland, "\uD83C\uDDEB\uD83C\uDDEE"),
            new Code("+33", "### ### ###", R.string.country_france, "\uD83C\uDDEB\uD83C\uDDF7"),
            new Code("+689", "## ## ##", R.string.country_french_polynesia, "\uD83C\uDDF5\uD83C\uDDEB"),
            new Code("+241", "# ## ## ##", R.string.country_gabon, "\uD83C\uDDEC\uD83C\uDDE6"),
            new Code("+220", "### ## ##", R.string.country_gambia, "\uD83C\uDDEC\uD83C\uDDF2"),
            new Code("+49", "#### ### ####", R.string.country_germany, "\uD83C\uDDE9\uD83C\uDDEA"),
            new Code("+233", "### ### ###", R.string.country_ghana, "\uD83C\uDDEC\uD83C\uDDED"),
            new Code("+350", "### #####", R.string.country_gibraltar, "\uD83C\uDDEC\uD83C\uDDEE"),
            new Code("+30", "### ### ####", R.string.country_greece, "\uD83C\uDDEC\uD83C\uDDF7"),
            new Code("+299", "## ## ##", R.string.country_greenland, "\uD83C\uDDEC\uD83C\uDDF1"),
            new Code("+1(473)", "### ####", R.string.country_grenada, "\uD83C\uDDEC\uD83C\uDDE9"),
            new Code("+590", "### ### ###", R.string.country_guadeloupe, "\uD83C\uDDEC\uD83C\uDDF5"),
            new Code("+1(671)", "### ####", R.string.country_guam, "\uD83C\uDDEC\uD83C\uDDFC"),
            new Code("+502", "# ### ####", R.string.country_guatemala, "\uD83C\uDDEC\uD83C\uDDF9"),
            new Code("+594", "##### ####", R.string.country_guiana_french, "\uD83C\uDDEC\uD83C\uDDEB"),
            new Code("+224", "## ### ###", R.string.country_guinea, "\uD83C\uDDEC\uD83C\uDDF3"),
            new Code("+245", "# ######", R.string.country_guinea_bissau, "\uD83C\uDDEC\uD83C\uDDFC"),
            new Code("+592", "### ####", R.string.country_guyana, "\uD83C\uDDEC\uD83C\uDDFE"),
            new Code("+509", "## ## ####", R.string.country_haiti, "\uD83C\uDDED\uD83C\uDDF9"),
            new Code("+504", "#### ####", R.string.country_honduras, "\uD83C\uDDED\uD83C\uDDF3"),
            new Code("+852", "#### ####", R.string.country_hong_kong, "\uD83C\uDDED\uD83C\uDDF0"),
            new Code("+36", "### ### ###", R.string.country_hungary, "\uD83C\uDDED\uD83C\uDDFA"),
            new Code("+354", "### ####", R.string.country_iceland, "\uD83C\uDDEE\uD83C\uDDF8"),
            new Code("+91", "#### ### ###", R.string.country_india, "\uD83C\uDDEE\uD83C\uDDF3"),
            new Code("+62", "### ### ## ###", R.string.country_indonesia_, "\uD83C\uDDEE\uD83C\uDDE9"),
            new Code("+98", "### ### ####", R.string.country_iran, "\uD83C\uDDEE\uD83C\uDDF7"),
            new Code("+964", "### ### ####", R.string.country_iraq, "\uD83C\uDDEE\uD83C\uDDF6"),
            new Code("+353", "### ### ###", R.string.country_ireland, "\uD83C\uDDEE\uD83C\uDDEA"),
            new Code("+972", "## ### ####", R.string.country_israel_, "\uD83C\uDDEE\uD83C\uDDF1"),
            new Code("+39", "### #### ###", R.string.country_italy, "\uD83C\uDDEE\uD83C\uDDF9"),
            new Code("+1(876)", "### ####", R.string.country_jamaica, "\uD83C\uDDEF\uD83C\uDDF2"),
            new Code("+81", "## #### ####", R.string.country_japan_, "\uD83C\uDDEF\uD83C\uDDF5"),
            new Code("+962", "# #### ####", R.string.country_jordan, "\uD83C\uDDEF\uD83C\uDDF4"),
            new Code("+7", "### ### ## ##", R.string.country_kazakhstan, "\uD83C\uDDF0\uD83C\uDDFF"),
            new Code("+254", "### ######", R.string.country_kenya, "\uD83C\uDDF0\uD83C\uDDEA"),
            new Code("+686", "## ###", R.string.country_kiribati, "\uD83C\uDDF0\uD83C\uDDEE"),
            new Code("+82", "## ### ####", R.string.country_korea_south, "\uD83C\uDDF0\uD83C\uDDF7"),
            new Code("+965", "#### ####", R.string.country_kuwait, "\uD83C\uDDF0\uD83C\uDDFC"),
            new Code("+996", "### ### ###", R.string.country_kyrgyzstan, "\uD83C\uDDF0\uD83C\uDDEC"),
            new Code("+856", "#### ### ###", R.string.country_laos_, "\uD83C\uDDF1\uD83C\uDDE6"),
            new Code("+371", "## ### ###", R.string.country_latvia, "\uD83C\uDDF1\uD83C\uDDFB"),
            new Code("+961", "## ### ###", R.string.country_lebanon_, "\uD83C\uDDF1\uD83C\uDDE7"),
            new Code("+266", "# ### ####", R.string.country_lesotho, "\uD83C\uDDF1\uD83C\uDDF8"),
            new Code("+231", "## ### ###", R.string.country_liberia, "\uD83C\uDDF1\uD83C\uDDF7"),
            new Code("+218", "## ### ####", R.string.country_libya, "\uD83C\uDDF1\uD83C\uDDFE"),
            new Code("+423", "### ### ####", R.string.country_liechtenstein, "\uD83C\uDDF1\uD83C\uDDEE"),
            new Code("+370", "### ## ###", R.string.country_lithuania, "\uD83C\uDDF1\uD83C\uDDF9"),
            new Code("+352", "### ### ###", R.string.country_luxembourg, "\uD83C\uDDF1\uD83C\uDDFA"),
            new Code("+853", "#### ####", R.string.country_macau, "\uD83C\uDDF2\uD83C\uDDF4"),
            new Code("+261", "## ## #####", R.string.country_madagascar, "\uD83C\uDDF2\uD83C\uDDEC"),
            new Code("+265", "# ### ###", R.string.country_malawi, "\uD83C\uDDF2\uD83C\uDDFC"),
            new Code("+60", "## ### ####", R.string.country_malaysia_, "\uD83C\uDDF2\uD83C\uDDFE"),
            new Code("+960", "### ####", R.string.country_maldives, "\uD83C\uDDF2\uD83C\uDDFB"),
            new Code("+223", "## ## ####", R.string.country_mali, "\uD83C\uDDF2\uD83C\uDDF1"),
            new Code("+356", "#### ####", R.string.country_malta, "\uD83C\uDDF2\uD83C\uDDF9"),
            new Code("+692", "### ####", R.string.country_marshall_islands, "\uD83C\uDDF2\uD83C\uDDED"),
            new Code("+596", "### ## ## ##", R.string.country_martinique, "\uD83C\uDDF2\uD83C\uDDF6"),
            new Code("+222", "## ## ####", R.string.country_mauritania, "\uD83C\uDDF2\uD83C\uDDF7"),
            new Code("+230", "### ####", R.string.country_mauritius, "\uD83C\uDDF2\uD83C\uDDFA"),
            new Code("+262", "##### ####", R.string.country_mayotte, "\uD83C\uDDFE\uD83C\uDDF9"),
            new Code("+52", "### ### ####", R.string.country_mexico, "\uD83C\uDDF2\uD83C\uDDFD"),
            new Code("+373", "#### ####", R.string.country_moldova, "\uD83C\uDDF2\uD83C\uDDE9"),
            new Code("+377", "### ### ###", R.string.country_monaco, "\uD83C\uDDF2\uD83C\uDDE8"),
            new Code("+976", "## ## ####", R.string.country_mongolia, "\uD83C\uDDF2\uD83C\uDDF3"),
            new Code("+382", "## ### ###", R.string.country_montenegro, "\uD83C\uDDF2\uD83C\uDDEA"),
            new Code("+1(664)", "### ####", R.string.country_montserrat, "\uD83C\uDDF2\uD83C\uDDF8"),
            new Code("+212", "## #### ###", R.string.country_morocco, "\uD83C\uDDF2\uD83C\uDDF7"),
            new Code("+258", "## ### ###", R.string.country_mozambique, "\uD83C\uDDF2\uD83C\uDDFF"),
            new Code("+264", "## ### ####", R.string.country_namibia, "\uD83C\uDDF3\uD83C\uDDE6"),
            new Code("+674", "### ####", R.string.country_nauru, "\uD83C\uDDF3\uD83C\uDDF7"),
            new Code("+977", "## ### ###", R.string.country_nepal, "\uD83C\uDDF3\uD83C\uDDF5"),
            new Code("+31", "## ### ####", R.string.country_netherlands, "\uD83C\uDDF3\uD83C\uDDF1"),
            new Code("+599", "#### ####", R.string.country_netherlands_antilles, "\uD83C\uDDF3\uD83C\uDDF1"),
            new Code("+687", "## ####", R.string.country_new_caledonia, "\uD83C\uDDF3\uD83C\uDDE8"),
            new Code("+64", "### ### ####", R.string.country_new_zealand, "\uD83C\uDDF3\uD83C\uDDFF"),
            new Code("+505", "#### ####", R.string.country_nicaragua, "\uD83C\uDDF3\uD83C\uDDEE"),
            new Code("+227", "## ## ####", R.string.country_niger, "\uD83C\uDDF3\uD83C\uDDEA"),
            new Code("+234", "### ### ####", R.string.country_nigeria_, "\uD83C\uDDF3\uD83C\uDDEC"),
            new Code("+683", "####", R.string.country_niue, "\uD83C\uDDF3\uD83C\uDDFA"),
            new Code("+672", "### ###", R.string.country_norfolk_island, "\uD83C\uDDF3\uD83C\uDDEB"),
            new Code("+1(670)", "### ####", R.string.country_northern_mariana_islands, "\uD83C\uDDF2\uD83C\uDDF5"),
            new Code("+47", "### ## ###", R.string.country_norway, "\uD83C\uDDF3\uD83C\uDDF4"),
            new Code("+968", "## ### ###", R.string.country_oman, "\uD83C\uDDF4\uD83C\uDDF2"),
            new Code("+92", "### ### ####", R.string.country_pakistan, "\uD83C\uDDF5\uD83C\uDDF0"),
            new Code("+680", "### ####", R.string.country_palau, "\uD83C\uDDF5\uD83C\uDDFC"),
            new Code("+970", "## ### ####", R.string.country_palestine, "\uD83C\uDDF5\uD83C\uDDF8"),
            new Code("+507", "### ####", R.string.country_panama, "\uD83C\uDDF5\uD83C\uDDF3"),
            new Code("+675", "### ## ###", R.string.country_papua_new_guinea, "\uD83C\uDDF5\uD83C\uDDEC"),
            new Code("+595", "### ### ###", R.string.country_paraguay, "\uD83C\uDDF5\uD83C\uDDFE"),
            new Code("+51", "### ### ###", R.string.country_peru, "\uD83C\uDDF5\uD83C\uDDEA"),
            new Code("+63", "### ### ####", R.string.country_philippines, "\uD83C\uDDF5\uD83C\uDDED"),
            new Code("+48", "### ### ###", R.string.country_poland, "\uD83C\uDDF5\uD83C\uDDF1"),
            new Code("+351", "## ### ####", R.string.country_portugal, "\uD83C\uDDF5\uD83C\uDDF9"),
            new Code("+974", "#### ####", R.string.country_qatar, "\uD83C\uDDF6\uD83C\uDDE6"),
            new Code("+995", "### ### ###", R.string.country_rep_of_georgia, "\uD83C\uDDEC\uD83C\uDDEA"),
            new Code("+389", "## ### ###", R.string.country_republic_of_macedonia, "\uD83C\uDDF2\uD83C\uDDF0"),
            new Code("+262", "##### ####", R.string.country_reunion, "\uD83C\uDDF7\uD83C\uDDEA"),
            new Code("+40", "## ### ####", R.string.country_romania, "\uD83C\uDDF7\uD83C\uDDF4"),
            new Code("+250", "### ### ###", R.string.country_rwanda, "\uD83C\uDDF7\uD83C\uDDFC"),
            new Code("+290", "####", R.string.country_saint_helena, "\uD83C\uDDF8\uD83C\uDDED"),
            new Code("+1(869)", "### ####", R.string.country_saint_kitts__nevis, "\uD83C\uDDF0\uD83C\uDDF3"),
            new Code("+1(758)", "### ####", R.string.country_saint_lucia, "\uD83C\uDDF1\uD83C\uDDE8"),
            new Code("+1(784)", "### ####", R.string.country_saint_vincent__the_grenadines, "\uD83C\uDDFB\uD83C\uDDE8"),
            new Code("+685", "## ####", R.string.country_samoa, "\uD83C\uDDFC\uD83C\uDDF8"),
            new Code("+378", "#### ######", R.string.country_san_marino, "\uD83C\uDDF8\uD83C\uDDF2"),
            new Code("+239", "## #####", R.string.country_sao_tome_and_principe, "\uD83C\uDDF8\uD83C\uDDF9"),
            new Code("+966", "# #### ####", R.string.country_saudi_arabia_, "\uD83C\uDDF8\uD83C\uDDE6"),
            new Code("+221", "## ### ####", R.string.country_senegal, "\uD83C\uDDF8\uD83C\uDDF3"),
            new Code("+381", "## ### ####", R.string.country_serbia, "\uD83C\uDDF7\uD83C\uDDF8"),
            new Code("+248", "# ### ###", R.string.country_seychelles, "\uD83C\uDDF8\uD83C\uDDE8"),
            new Code("+232", "## ######", R.string.country_sierra_leone, "\uD83C\uDDF8\uD83C\uDDF1"),
            new Code("+65", "#### ####", R.string.country_singapore, "\uD83C\uDDF8\uD83C\uDDEC"),
            new Code("+1(721)", "### ####", R.string.country_sint_maarten, "\uD83C\uDDF8\uD83C\uDDFD"),
            new Code("+421", "### ### ###", R.string.country_slovakia, "\uD83C\uDDF8\uD83C\uDDF0"),
            new Code("+386", "## ### ###", R.string.country_slovenia, "\uD83C\uDDF8\uD83C\uDDEE"),
            new Code("+677", "### ####", R.string.country_solomon_islands_, "\uD83C\uDDF8\uD83C\uDDE7"),
            new Code("+252", "## ### ###", R.string.country_somalia, "\uD83C\uDDF8\uD83C\uDDF4"),
            new Code("+27", "## ### ####", R.string.country_south_africa, "\uD83C\uDDFF\uD83C\uDDE6"),
            new Code("+211", "## ### ####", R.string.country_south_sudan, "\uD83C\uDDF8\uD83C\uDDF8"),
            new Code("+34", "### ### ###", R.string.country_spain, "\uD83C\uDDEA\uD83C\uDDF8"),
            new Code("+94", "## ### ####", R.string.country_sri_lanka, "\uD83C\uDDF1\uD83C\uDDF0"),
            new Code("+508", "## ####", R.string.country_st_pierre__miquelon, "\uD83C\uDDF5\uD83C\uDDF2"),
            new Code("+249", "## ### ####", R.string.country_sudan, "\uD83C\uDDF8\uD83C\uDDE9"),
            new Code("+597", "### ####", R.string.country_suriname_, "\uD83C\uDDF8\uD83C\uDDF7"),
            new Code("+268", "## ## ####", R.string.country_swaziland, "\uD83C\uDDF8\uD83C\uDDFF"),
            new Code("+46", "## ### ####", R.string.country_sweden, "\uD83C\uDDF8\uD83C\uDDEA"),
            new Code("+41", "## ### ####", R.string.country_switzerland, "\uD83C\uDDE8\uD83C\uDDED"),
            new Code("+963", "## #### ###", R.string.country_syrian_arab_republic, "\uD83C\uDDF8\uD83C\uDDFE"),
            new Code("+886", "# #### ####", R.string.country_taiwan, "\uD83C\uDDF9\uD83C\uDDFC"),
            new Code("+992", "## ### ####", R.string.country_tajikistan, "\uD83C\uDDF9\uD83C\uDDEF"),
            new Code("+255", "## ### ####", R.string.country_tanzania, "\uD83C\uDDF9\uD83C\uDDFF"),
            new Code("+66", "## ### ####", R.string.country_thailand_, "\uD83C\uDDF9\uD83C\uDDED"),
            new Code("+228", "## ### ###", R.string.country_togo, "\uD83C\uDDF9\uD83C\uDDEC"),
            new Code("+690", "####", R.string.country_tokelau, "\uD83C\uDDF9\uD83C\uDDF0"),
            new Code("+676", "#####", R.string.country_tonga, "\uD83C\uDDF9\uD83C\uDDF4"),
            new Code("+1(868)", "### ####", R.string.country_trinidad__tobago, "\uD83C\uDDF9\uD83C\uDDF9"),
            new Code("+216", "## ### ###", R.string.country_tunisia, "\uD83C\uDDF9\uD83C\uDDF3"),
            new Code("+90", "### ### ####", R.string.country_turkey, "\uD83C\uDDF9\uD83C\uDDF7"),
            new Code("+993", "# ### ####", R.string.country_turkmenistan, "\uD83C\uDDF9\uD83C\uDDF2"),
            new Code("+1(649)", "### ####", R.string.country_turks__caicos, "\uD83C\uDDF9\uD83C\uDDE8"),
            new Code("+688", "######", R.string.country_tuvalu_, "\uD83C\uDDF9\uD83C\uDDFB"),
            new Code("+1(340)", "### ####", R.string.country_us_virgin_islands, "\uD83C\uDDFB\uD83C\uDDEE"),
            new Code("+1", "### ### ####", R.string.country_usa_and_canada, "\uD83C\uDDFA\uD83C\uDDF8"),
            new Code("+256", "### ### ###", R.string.country_uganda, "\uD83C\uDDFA\uD83C\uDDEC"),
            new Code("+380", "## ### ## ##", R.string.country_ukraine, "\uD83C\uDDFA\uD83C\uDDE6"),
            new Code("+971", "## ### ####", R.string.country_united_arab_emirates, "\uD83C\uDDE6\uD83C\uDDEA"),
            new Code("+44", "## #### ####", R.string.country_united_kingdom, "\uD83C\uDDEC\uD83C\uDDE7"),
            new Code("+598", "# ### ## ##", R.string.country_uruguay, "\uD83C\uDDFA\uD83C\uDDFE"),
            new Code("+998", "## ### ####", R.string.country_uzbekistan, "\uD83C\uDDFA\uD83C\uDDFF"),
            new Code("+678", "## #####", R.string.country_vanuatu_, "\uD83C\uDDFB\uD83C\uDDFA"),
            new Code("+39-6-698", "#####", R.string.country_vatican_city, "\uD83C\uDDFB\uD83C\uDDE6"),
            new Code("+58", "### ### ####", R.string.country_venezuela, "\uD83C\uDDFB\uD83C\uDDEA"),
            new Code("+84", "### #### ###", R.string.country_vietnam, "\uD83C\uDDFB\uD83C\uDDF3"),
            new Code("+681", "## ####", R.string.country_wallis_and_futuna, "\uD83C\uDDFC\uD83C\uDDEB"),
            new Code("+967", "### ### ###", R.string.country_yemen_, "\uD83C\uDDFE\uD83C\uDDEA"),
            new Code("+260", "## ### ####", R.string.country_zambia, "\uD83C\uDDFF\uD83C\uDDF2"),
            new Code("+263", "# ######", R.string.country_zimbabwe, "\uD83C\uDDFF\uD83C\uDDFC")
    };

    /**
     * Null until the first getCodes call with a context. After that it is a sorted copy of
     * _codes.
     */
    private static Code[] _sorted = null;

    /**
     * Sorts the array it is given in place and returns that same array. getCodes passes it a copy,
     * so _codes keeps its listed order. Names must
     * be cached first because the comparator reads only the cached name, and an entry without one
     * would throw a NullPointerException.
     */
    private static Code[] Sort(Code[] codes, Context context) {
        // Caching every entry before sorting gives the comparator a non-null name on both sides.
        // The objects are shared with _codes, so this loop also writes into the table's entries.
        for (Code code: codes){
            code.cacheName(context);
        }
        // Arrays.sort on objects is a stable merge sort, so entries whose names compare equal keep
        // their listed relative order.
        Arrays.sort(codes, new Comparator<Code>() {
            @Override
            public int compare(Code code, Code code2) {
                // String.compareTo orders by UTF-16 code units, not by locale collation. Uppercase
                // letters therefore sort before lowercase ones, and accented first letters sort
                // after every unaccented Latin letter.
                return code.getCachedName().compareTo(code2.getCachedName());
            }
        });
        // Returns the argument itself, which getCodes then stores as the cached sorted array.
        return codes;
    }

    // Without a context the names can't be resolved, so the unsorted list is returned
    private static Code[] getCodes(Context context){
        // The sort runs at most once per process. Later calls return the same array whatever
        // context they pass, so the order stays the one computed from the first context's names.
        if (_sorted == null){
            // A null context before the first sort leaves _sorted null, so a later call that does
            // pass a context can still sort.
            if (context == null){
                return _codes;
            }

            // clone makes a new array holding the same Code references. The order of _codes stays
            // untouched, while the entries themselves gain cached names.
            _sorted = Sort(_codes.clone(), context);
        }
        return _sorted;
    }

    /**
     * Returns null when nothing matches. That includes a null argument, since equalsIgnoreCase
     * returns false for null.
     */
    public static Code getByCode(String code){
        // Passes no context, so this never sorts and never resolves names; it scans the shared
        // array in its listed order. Several dial codes appear more than once (+7,
        // +262, +599) and the first match wins. The shared array is never sorted, so "+7" always
        // returns the first-listed entry.
        for (Code code1: getCodes(null)){
            // Example: "+262" matches the Mayotte entry before Reunion, and "+599" matches Curacao
            // before Netherlands Antilles, because each is listed first. Ignoring case changes
            // nothing here, since none of the codes contain letters.
            if (code1.getCode().equalsIgnoreCase(code)){
                return code1;
            }
        }

        return null;
    }

    /**
     * Each call builds a fresh dialog, adapter and row list; only the sorted table is reused
     * between calls. The listener runs only if a clicked row matches an entry.
     */
    public static void show(Activity context, final OnCodeSelectedListener listener){
        // This one flag drives three things: the builder's theme, the search box styling and the
        // row text colour inside the adapter.
        boolean themed = UiTheme.enabled(context);
        AlertDialog.Builder builder;
        if (themed) {
            builder = new AlertDialog.Builder(context, Ui.alertTheme());
        } else {
            builder = new AlertDialog.Builder(context);
        }
        builder.setTitle(R.string.select_country);

        // Inflated with a null parent because the dialog provides the container later through
        // setView.
        View dialogView = context.getLayoutInflater().inflate(R.layout.dialog_country_search, null);

        EditText searchEditText = dialogView.findViewById(R.id.search_edit_text);
        ListView countriesListView = dialogView.findViewById(R.id.countries_list_view);

        // Styling is applied only in themed mode; otherwise the layout's own colours and
        // background stay.
        if (themed) {
            searchEditText.setTextColor(Ui.TEXT);
            searchEditText.setHintTextColor(Ui.GRAY);
            searchEditText.setBackground(Ui.outlined(context, Ui.CARD, 10.0f));
        }

        // On the first showing this call sorts a copy of the shared array with the activity, so rows appear
        // in name order. The list capacity equals the number of codes.
        List<String> items = new ArrayList<>(getCodes(context).length);
        // This second getCodes call returns the array the first call sorted, so rows follow name
        // order. Example row for "+7": the flag, a space, the resolved name, a space and "(+7)".
        for (Code code : getCodes(context)) {
        // Uses getString with this activity rather than the cached name, so the row text and the
        // click lookup below resolve names in the same way.
        items.add(String.format("%s %s (%s)", code.getFlag(),context.getString(code.getCountryRes()), code.getCode()));
        }

        // The adapter copies the list it is given, so later changes to items would not reach the
        // displayed rows.
        CountryAdapter adapter = new CountryAdapter(context, items, themed);
        countriesListView.setAdapter(adapter);

        // Every edit re-runs the filter with the whole current text, not just the changed
        // characters.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering is asynchronous: results are published later, so for a moment the list
                // can still show the previous matches.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The view is set before create so the built dialog already contains the search box and
        // the list.
        builder.setView(dialogView);
        // The dialog is created before the click listener is attached so the listener can capture
        // it and dismiss it.
        final AlertDialog alert = builder.create();

        countriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem reads the filtered list, so position refers to the row as currently
                // shown, not to its place in the full list. Example: after typing "+7", position 0
                // is the first of the remaining rows.
                String selectedItem = adapter.getItem(position);
                // Match the clicked row text back to its code
                for (Code code : getCodes(context)) {
                    // The first entry in sorted order whose freshly formatted row equals the
                    // clicked text is chosen. If none matches, nothing happens and the dialog
                    // stays open.
                    if (String.format("%s %s (%s)", code.getFlag(),context.getString(code.getCountryRes()), code.getCode()).equals(selectedItem)) {
                        // The listener runs while the dialog is still showing; dismissal follows
                        // only after it returns.
                        listener.OnCodeSelected(code);
                        alert.dismiss();
                        // Stopping at the first match ensures the listener is called only once per
                        // click.
                        break;
                    }
                }
            }
        });

        // Shows the dialog right away; the result comes back only through the listener, never as a
        // return value.
        alert.show();
    }

    /**
     * An ArrayAdapter that keeps its own full and filtered row lists. It overrides the count and
     * item lookup so the base class displays only the filtered rows.
     */
    private static class CountryAdapter extends ArrayAdapter<String> implements Filterable {
        /**
         * The full row list as given at construction. Each filter pass starts from it, so both
         * narrowing and widening a search work.
         */
        private List<String> originalData;
        /**
         * The rows currently shown. publishResults replaces this list as a whole rather than
         * editing it in place.
         */
        private List<String> filteredData;
        /**
         * One filter instance per adapter, returned by getFilter each time, so successive
         * keystrokes go through the same filter object.
         */
        private ItemFilter filter = new ItemFilter();
        private final boolean themed;

        public CountryAdapter(Context context, List<String> data, boolean themed) {
            // The base class also receives the caller's list, but getCount and getItem are
            // overridden to read filteredData, so the base storage does not decide which rows
            // appear.
            super(context, R.layout.country_list_item, R.id.text1, data);
            this.themed = themed;
            // Both lists are separate copies; the filter never modifies originalData, and
            // filteredData can be swapped out without touching it.
            originalData = new ArrayList<>(data);
            filteredData = new ArrayList<>(data);
        }

        @Override
        public int getCount() {
            // Drives the list length, so a search with no matches leaves the list empty.
            return filteredData.size();
        }

        @Override
        public String getItem(int position) {
            // The base getView also calls this to fetch each row's text, which is why the
            // displayed rows follow the filter.
            return filteredData.get(position);
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base class inflates or reuses a country_list_item view and puts
            // getItem(position) into its text1 view.
            View view = super.getView(position, convertView, parent);
            if (themed) {
                View text1 = view.findViewById(R.id.text1);
                // The instanceof check also covers a missing view, since null is never an
                // instance, and then the colour step is skipped.
                if (text1 instanceof TextView) {
                    ((TextView) text1).setTextColor(Ui.TEXT);
                }
            }
            return view;
        }

        private class ItemFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Lowercasing both sides makes the match case-insensitive. The constraint is the
                // search field's text passed in by the watcher, and empty text keeps every row,
                // since every string contains "".
                String filterString = constraint.toString().toLowerCase();
                List<String> filteredItems = new ArrayList<>();

                for (String item : originalData) {
                    // Matches anywhere in the whole row, including the code in parentheses.
                    // Example: "+1" keeps "+1" itself, every "+1(...)" entry and "+18", since each
                    // contains "+1"; "(+7)" keeps the two +7 rows.
                    if (item.toLowerCase().contains(filterString)) {
                        filteredItems.add(item);
                    }
                }

                // Each pass stores a new list, so the published result never shares storage with
                // originalData.
                results.values = filteredItems;
                results.count = filteredItems.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter calls this on the UI thread, so the list is replaced and the view
                // refreshed on the thread that reads it. The unchecked cast holds because
                // performFiltering stores a List of String on every pass.
                filteredData = (List<String>) results.values;
                notifyDataSetChanged();
            }
        }
    }
}
