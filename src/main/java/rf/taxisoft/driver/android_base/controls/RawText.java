/*
 * Mutable string wrapper for range deletion and for insertion capped by a length limit.
 */
package rf.taxisoft.driver.android_base.controls;

public class RawText {

    private String text;

    public RawText() {
        text = "";
    }
    
    public RawText(String text) {
        this.text = text;
    }

    public void subtractFromString(Range range) {

        if (range.getLength() == 0)
            return;

        String firstPiece = "";
        String secondPiece = "";

        // Bounds outside the text drop that piece. Example: "abcdef" with start 1, end 3 → "a" +
        // "def" = "adef".
        if (range.getStart() > 0 && range.getStart() <= text.length())
            firstPiece = text.substring(0, range.getStart());

        if (range.getEnd() >= 0 && range.getEnd() < text.length())
            secondPiece = text.substring(range.getEnd(), text.length());

        text = firstPiece.concat(secondPiece);
    }

    /**
     * Returns how many characters were inserted; null or empty input inserts nothing and returns
     * 0. A start past the end appends.
     */
    public int addToString(String str, int start, int limit) {

        if (str == null || str.equals(""))
            return 0;

        final int valend = limit;

        if (start < 0)
            throw new IllegalArgumentException("Start position must be non-negative");

        if(start > text.length())
            start = text.length();

        String firstPart = "";
        String endPart = "";

        int charLeft = str.length(); //initial val

        if (start > 0)
            firstPart = this.text.substring(0, start);

        if (start >= 0 && start < this.text.length())
            endPart = this.text.substring(start, this.text.length());

        if (this.text.length() + str.length() > valend) 
        {
            // Only as many characters as fit under the limit are inserted. Example: text "abc",
            // str "wxyz", limit 5, start 1 → 2 fit, text becomes "awxbc", and 2 is returned.
            charLeft = Math.max(0, valend - this.text.length());
            str = str.substring(0, charLeft);       
        }

        text = firstPart.concat(str).concat(endPart);

        return charLeft;
    }

    public String getText() {
        return text;

    }

    //traits---
    public int length() {
        return text.length();
    }
    public char charAt(int index) {
        return text.charAt(index);
    }
}
