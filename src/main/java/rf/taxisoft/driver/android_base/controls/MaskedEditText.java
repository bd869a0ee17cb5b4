/*
 * Keeps an EditText showing a fixed mask in which each occurrence of the representation char
 * (default '#') is an input slot and every other char is a literal, while the chars typed are held
 * apart as raw text. The view is its own TextWatcher: beforeTextChanged removes raw chars in the
 * edited slots, onTextChanged inserts new chars at the matching raw position, and afterTextChanged
 * rebuilds the masked string and moves the cursor. Three editing flags keep these stages in order
 * and stop the setText inside afterTextChanged from starting a new edit. maskToRaw and rawToMask,
 * rebuilt by cleanUp whenever the mask or representation changes, translate positions between the
 * two texts.
 */
package rf.taxisoft.driver.android_base.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import rf.taxisoft.driver.android_base.R;

public class MaskedEditText extends EditText implements TextWatcher {

    public interface TextChangedListener {
        void onTextChanged();
    }

    /**
     * Reads no attributes and leaves the mask unset, so setMask has to be called before the field
     * is edited.
     */
    public MaskedEditText(Context context) {
        super(context);
        init();
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaskedEditText);
        mask = a.getString(R.styleable.MaskedEditText_mask);
        String representation = a.getString(R.styleable.MaskedEditText_char_representation);
        String maskCharString = a.getString(R.styleable.MaskedEditText_mask_char);
        digitsOnly = a.getBoolean(R.styleable.MaskedEditText_digits_only, false);
        a.recycle();

        if (representation == null) {
            // Empty slots show maskChar (default space); the representation char only marks slots
            // inside the mask string.
            charRepresentation = DEFAULT_MASK_CHAR_REPRESENTATION;
        } else {
            charRepresentation = representation.charAt(0);
        }

        if (maskCharString != null && maskCharString.length() != 0) {
            maskChar = maskCharString.charAt(0);
        } else {
            maskChar = DEFAULT_MASK_CHAR;
        }

        cleanUp();

        // Returning true consumes every editor action, so keyboard actions such as Done or Next do
        // not run their default behaviour.
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return true;
            }
        });
    }

    public MaskedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Rebuilds the position arrays, empties the raw text and resets the shown text; all three
     * editing flags are set around setText so the watcher ignores it and the raw text is not
     * touched.
     */
    private void cleanUp() {
        initialized = false;
        generatePositionArrays();
        rawText = new RawText();
        selection = rawToMask[0];
        editingBefore = true;
        editingOnChanged = true;
        editingAfter = true;
        // With a hint the field is left empty so the hint shows; otherwise mask "(###)" with
        // maskChar ' ' shows "(   )".
        if(hasHint()) {
            setText(null);
        }
        else
        {
            setText(mask.replace(charRepresentation, maskChar));
        }
        editingBefore = false;
        editingOnChanged = false;
        editingAfter = false;

        // Number of input slots: for "##-##" the last slot is index 4, maskToRaw[4] is 3, so
        // maxRawLength is 4.
        maxRawLength = maskToRaw[previousValidPosition(mask.length() - 1)] + 1;
        lastValidMaskPosition = findLastValidMaskPosition();
        initialized = true;

        // On focus, the cursor moves to where the next char goes, except when the field is empty
        // and showing its hint.
        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus()
                        && (rawText.length() > 0
                            || !hasHint()
                    )
                ) {
                    selectionChanged = false;
                    setSelection(lastValidPosition());
                }
            }
        });
    }

    /**
     * Returns the mask index of the last input slot; throws when the mask has no slot at all.
     */
    private int findLastValidMaskPosition() {
        for (int i = maskToRaw.length - 1; i >= 0; i--) {
            if (maskToRaw[i] != -1) {
                return i;
            }
        }

        throw new RuntimeException("Mask contains only the representation char");
    }

    private boolean hasHint()
    {
        return getHint() != null;
    }

    public void setMask(String mask) {
        this.mask = mask;
        cleanUp();
    }

    public String getMask() {
        return this.mask;
    }

    public String getRawText() {
        return rawText.getText();
    }

    public boolean isFilled() {
        return rawText.length() == maxRawLength;
    }

    public void setOnTextChangedListener(TextChangedListener listener) {
        _listener = listener;
    }

    public void setCharRepresentation(char c) {
        this.charRepresentation = c;
        cleanUp();
    }

    public char getCharRepresentation() {
        return charRepresentation;
    }

    /**
     * For mask "(##)" this gives maskToRaw [-1,0,1,-1] and rawToMask [1,2]; charsInMask collects
     * the distinct literals "()" plus maskChar when it is not already among them.
     */
    private void generatePositionArrays() {
        int[] aux = new int[mask.length()];
        maskToRaw = new int[mask.length()];
        String charsInMaskAux = "";
        int currentRawCharIndex = 0;
        for (int i = 0; i < mask.length(); i++) {
            char currentChar = mask.charAt(i);
            if (currentChar == charRepresentation) {
                // aux is sized to the whole mask as an upper bound and then trimmed to the slot
                // count into rawToMask.
                aux[currentRawCharIndex] = i;
                maskToRaw[i] = currentRawCharIndex;
                ++currentRawCharIndex;
            } else {
                String currentString = Character.toString(currentChar);
                if (!charsInMaskAux.contains(currentString)) {
                    charsInMaskAux = charsInMaskAux.concat(currentString);
                }
                maskToRaw[i] = -1;
            }
        }

        if (charsInMaskAux.indexOf(maskChar) < 0) {
            charsInMaskAux = charsInMaskAux.concat(String.valueOf(maskChar));
        }

        charsInMask = charsInMaskAux.toCharArray();

        rawToMask = new int[currentRawCharIndex];
        for (int i = 0; i < currentRawCharIndex; i++) {
            rawToMask[i] = aux[i];
        }
    }

    private void init() {
        this.addTextChangedListener(this);
    }

    protected int maxRawLength;
    private char maskChar;
    /**
     * Mask position the cursor is set to when the current edit finishes.
     */
    private int selection;
    private String mask;
    private char charRepresentation;
    private char[] charsInMask;
    private int[] maskToRaw;
    private int[] rawToMask;
    private RawText rawText;
    private boolean initialized;
    private boolean editingBefore;
    private boolean editingOnChanged;
    private boolean editingAfter;
    private boolean ignore;
    /**
     * Set after onSelectionChanged has corrected the cursor once, so later selection events pass
     * unchanged until an edit or focus change clears it.
     */
    private boolean selectionChanged;
    private int lastValidMaskPosition;
    private boolean digitsOnly = false;
    private TextChangedListener _listener;

    private final static char DEFAULT_MASK_CHAR_REPRESENTATION = '#';
    private final static char DEFAULT_MASK_CHAR = ' ';

    /**
     * True while setRawText runs, so the watcher does not treat its setText as typing.
     */
    private boolean _ignoreOnRawText = false;

    private void raiseChanged() {
        if(_listener != null) _listener.onTextChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!_ignoreOnRawText && !editingBefore) {
            editingBefore = true;
            // Edits past the last slot are treated as if they started at the last slot.
            if (start > lastValidMaskPosition) {
                start = lastValidMaskPosition;
            }

            int rangeStart = start;
            // For a pure deletion the range starts at the nearest slot at or before start: in "12-
            // " for "##-##", deleting the dash at 2 gives rangeStart 1.
            if (after == 0) {
                rangeStart = erasingStart(start);
            }
            Range range = calculateRange(rangeStart, start + count);
            if (range.getStart() != -1) {
                rawText.subtractFromString(range);
            }
            // When chars are replaced or deleted, the cursor goes back to a slot at or before
            // start.
            if (count > 0) {
                selection = previousValidPosition(start);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof MaskedEditText.MaskedEditTextSavedState)){
            super.onRestoreInstanceState(state);
            return;
        }

        MaskedEditText.MaskedEditTextSavedState ss = (MaskedEditText.MaskedEditTextSavedState) state;
        String rawString = ss.getRawText();
        // Super state is restored first; setRawText then rebuilds the arrays and the masked text
        // from the saved raw chars.
        super.onRestoreInstanceState(ss.getSuperState());

        setRawText(rawString);
    }

    public void setRawText(String raw)
    {
        // Resets everything first, so raw chars are always placed against freshly built position
        // arrays.
        cleanUp();

        _ignoreOnRawText = true;

        try{
            rawText = new RawText(raw);
            setText(makeMaskedText());
        }catch(Exception e){
            // If building the text fails, a second cleanUp leaves the field empty; the listener is
            // told in both cases.
            cleanUp();
        }

        _ignoreOnRawText = false;
        raiseChanged();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable p = super.onSaveInstanceState();
        // Only TextView's SavedState is wrapped; any other state is returned as is, and restore
        // then takes the plain super path.
        if(p instanceof SavedState) {
            MaskedEditText.MaskedEditTextSavedState ss = new MaskedEditText.MaskedEditTextSavedState((SavedState) p);
            ss.setRawText(rawText.getText());
            return ss;
        }
        else
            return p;
    }

    public static class MaskedEditTextSavedState implements Parcelable {
        private String _rawString;
        private SavedState _superState;

        public MaskedEditTextSavedState(SavedState state) {
            _superState = state;
        }

        public SavedState getSuperState(){
            return _superState;
        }

        public String getRawText() {
            return _rawString;
        }

        public void setRawText(String t) {
            _rawString = t;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Super state is written before the raw string, and readFromParcel reads them back in
            // the same order.
            dest.writeParcelable(_superState, flags);
            dest.writeString(_rawString);
        }

        protected MaskedEditTextSavedState(Parcel in) {
            readFromParcel(in);
        }

        protected void readFromParcel(Parcel in) {
            _superState = in.readParcelable(SavedState.class.getClassLoader());
            _rawString = in.readString();
        }

        public static final Creator<MaskedEditTextSavedState> CREATOR = new Creator<MaskedEditTextSavedState>() {
            @Override
            public MaskedEditTextSavedState createFromParcel(Parcel source) {
                return new MaskedEditTextSavedState(source);
            }

            @Override
            public MaskedEditTextSavedState[] newArray(int size) {
                return new MaskedEditTextSavedState[size];
            }
        };

    }

    private int erasingStart(int start) {
        int currentPosition = start;
        // Walks back over literals to the nearest slot, stopping at 0 even when index 0 is a
        // literal.
        while (currentPosition > 0 && maskToRaw[currentPosition] == -1){
            currentPosition--;
        }
        return currentPosition;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (_ignoreOnRawText) return;

        // Runs only inside an edit begun by beforeTextChanged, and only once for that edit.
        if (!editingOnChanged && editingBefore) {
            editingOnChanged = true;
            if (!ignore && count > 0) {
                // position in the mask where inserted characters are placed, limited to the last valid one
                int validStart = lastValidPosition();
                if (start < validStart) {
                    validStart = start;
                }

                if (validStart < maskToRaw.length) {
                    // Typing '5' into empty "(###)": lastValidPosition is 1, start 0 is smaller,
                    // nextValidPosition(0) is 1, so the raw position is maskToRaw[1] = 0.
                    int rawStartPosition = maskToRaw[nextValidPosition(validStart)];
                    CharSequence addedString = s.subSequence(start, start + count);
                    String addedString2 = addedString.toString();
                    // clear drops non-digits when digitsOnly is set; addToString is capped at
                    // maxRawLength and returns how many chars went in.
                    int charsAdded = rawText.addToString(clear(addedString2), rawStartPosition, maxRawLength);

                    if (initialized) {
                        rawStartPosition += charsAdded;
                        // Continuing the example, one char added makes raw position 1, so the
                        // cursor goes to rawToMask[1] = 2; past the last slot it goes just after
                        // the last slot.
                        selection = rawStartPosition < rawToMask.length ? rawToMask[rawStartPosition]
                                : lastValidMaskPosition + 1;
                        selection = nextValidPosition(selection);
                    }
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (_ignoreOnRawText) return;

        // The setText here fires the watcher again, but all three flags are still true, so those
        // nested calls do nothing until the flags are cleared below.
        if (!editingAfter && editingBefore && editingOnChanged) {
            editingAfter = true;
            if(rawText.length() == 0 && hasHint()) {
                selection = 0;
                setText(null);
            }
            else{
                String maskedText = makeMaskedText();
                setText(maskedText);
            }

            // Clearing the flag lets onSelectionChanged pull the cursor onto a slot once more.
            selectionChanged = false;
            setSelection(selection);
            editingBefore = false;
            editingOnChanged = false;
            editingAfter = false;
            ignore = false;
            // The listener is told once per completed edit.
            raiseChanged();
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Unless the flag is already set, the cursor is moved onto a slot, or to 0 when the field
        // is empty and showing its hint.
        if (initialized && !selectionChanged){
            if (rawText.length() == 0 && hasHint()) {
                selStart = 0;
                selEnd = 0;
            } else {
                selStart = fixSelection(selStart);
                selEnd = fixSelection(selEnd);
            }
            setSelection(selStart, selEnd);
            selectionChanged = true;
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    /**
     * In "(###)" with raw "5", the next char goes at 2, so a tap at 4 returns 2 and a tap at 0
     * returns nextValidPosition(0) = 1.
     */
    private int fixSelection(int selection) {
        if (selection > lastValidPosition()) {
            return lastValidPosition();
        } else {
            return nextValidPosition(selection);
        }
    }

    /**
     * Moves forward over literals; a position beyond the last slot becomes lastValidMaskPosition +
     * 1.
     */
    private int nextValidPosition(int currentPosition) {
        while (currentPosition < lastValidMaskPosition
                && maskToRaw[currentPosition] == -1) {
            currentPosition++;
        }
        if (currentPosition > lastValidMaskPosition) {
            return lastValidMaskPosition + 1;
        } else {
            return currentPosition;
        }
    }

    /**
     * Moves back over literals; when no slot lies before, it falls back to the first slot.
     */
    private int previousValidPosition(int currentPosition) {
        while (currentPosition >= 0 && maskToRaw[currentPosition] == -1) {
            currentPosition--;
            if (currentPosition < 0) {
                currentPosition = nextValidPosition(0);
                break;
            }
        }
        return currentPosition;
    }

    /**
     * Where the next char goes; when every slot is filled, just after the last one: for "(###)"
     * full, rawToMask[2] + 1 = 4.
     */
    private int lastValidPosition() {
        if (rawText.length() == maxRawLength) {
            return rawToMask[rawText.length() - 1] + 1;
        }
        return nextValidPosition(rawToMask[rawText.length()]);
    }

    /**
     * Overlays raw chars on the mask slot by slot: "(###)" with raw "5" and maskChar ' ' gives "(5
     * )"; raw chars beyond the slot count are not shown.
     */
    private String makeMaskedText() {
        char[] maskedText = mask.replace(charRepresentation, maskChar)
                .toCharArray();
        for (int i = 0; i < rawToMask.length; i++) {
            if (i < rawText.length()) {
                maskedText[rawToMask[i]] = rawText.charAt(i);
            } else {
                maskedText[rawToMask[i]] = maskChar;
            }
        }
        return new String(maskedText);
    }

    /**
     * Collects the raw indices of slots between mask positions start and end inclusive; the start
     * stays -1 when no slot lies in that span.
     */
    private Range calculateRange(int start, int end) {
        Range range = new Range();
        for (int i = start; i <= end && i < mask.length(); i++) {
            if (maskToRaw[i] != -1) {
                if (range.getStart() == -1) {
                    range.setStart(maskToRaw[i]);
                }
                range.setEnd(maskToRaw[i]);
            }
        }
        // An edit reaching the mask's end extends the range to the raw text's current length.
        if (end == mask.length()) {
            range.setEnd(rawText.length());
        }
        if (range.getStart() == range.getEnd() && start < end) {
            int newStart = previousValidPosition(range.getStart() - 1);
            if (newStart < range.getStart()) {
                range.setStart(newStart);
            }
        }
        return range;
    }

    private String clear(String string) {
        // With digitsOnly, "12a3" becomes "123".
        if (digitsOnly) {
            StringBuilder digitBuilder = new StringBuilder(string.length());
            for (int i = 0; i < string.length(); i++) {
                if (Character.isDigit(string.charAt(i))) {
                    digitBuilder.append(string.charAt(i));
                }
            }
            string = digitBuilder.toString();
        }

        return string;
    }
}
