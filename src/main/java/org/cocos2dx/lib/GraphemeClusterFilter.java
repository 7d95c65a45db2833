/*
 * Limits an Android text field to maxLength user-perceived characters, as counted by a character
 * BreakIterator, rather than UTF-16 units. On each edit, filter counts the clusters the field
 * keeps once the replaced range is removed. It then accepts, truncates or rejects the incoming
 * text so the result fits.
 */
package org.cocos2dx.lib;

import android.text.InputFilter;
import android.text.Spanned;

import java.text.BreakIterator;

public class GraphemeClusterFilter implements InputFilter {
    private final int maxLength;

    public GraphemeClusterFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // keep is the room left: maxLength minus the clusters outside dstart..dend. Example: with
        // maxLength 5, a dest of 4 clusters and a pure insertion of "abc", keep is 1, so one
        // boundary is advanced and "a" is returned.
        int keep = maxLength - (graphemeClusterCount(dest) - graphemeClusterCount(dest, dstart, dend));
        // An empty result drops the whole insertion; a null result lets Android apply the source
        // unchanged.
        if (keep <= 0) {
            return "";
        } else if (keep >= graphemeClusterCount(source, start, end)) {
            return null; // keep original
        } else {
            BreakIterator breakIterator = BreakIterator.getCharacterInstance();
            breakIterator.setText(source.subSequence(start, end).toString());
            int cursor = start;
            for (int i = 0; i < keep; i++) {
                // Boundaries are offsets into the extracted substring, which is why start is added
                // back when slicing source.
                cursor = breakIterator.next();
            }
            return source.subSequence(start, cursor + start);
        }
    }

    private int graphemeClusterCount(CharSequence text) {
        BreakIterator breakIterator = BreakIterator.getCharacterInstance();
        breakIterator.setText(text.toString());
        int count = 0;
        while (breakIterator.next() != BreakIterator.DONE) {
            count++;
        }
        return count;
    }

    private int graphemeClusterCount(CharSequence text, int start, int end) {
        BreakIterator breakIterator = BreakIterator.getCharacterInstance();
        breakIterator.setText(text.subSequence(start, end).toString());
        int count = 0;
        while (breakIterator.next() != BreakIterator.DONE) {
            count++;
        }
        return count;
    }
}
