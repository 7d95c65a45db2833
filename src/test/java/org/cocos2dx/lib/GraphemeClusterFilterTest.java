/*
 * Checks under Robolectric that a GraphemeClusterFilter of 2 caps an EditText by grapheme
 * clusters, with a surrogate pair counting as one, across setText, append and an in-place replace.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GraphemeClusterFilterTest {
    @Test
    public void aTextFieldIsLimitedByUserPerceivedCharacters() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[]{new GraphemeClusterFilter(2)});

        field.setText("a\uD83D\uDE00\uD83D\uDE00b");
        // Only a and the first pair are kept, which is two clusters; the second pair and b are
        // cut.
        assertEquals("a\uD83D\uDE00", field.getText().toString());
        field.append("c");
        assertEquals("a\uD83D\uDE00", field.getText().toString());
        // Indices 1 to 3 hold the pair, and a leaves room for one cluster, so only x of xy goes
        // in.
        field.getText().replace(1, 3, "xy");
        assertEquals("ax", field.getText().toString());
    }
}
