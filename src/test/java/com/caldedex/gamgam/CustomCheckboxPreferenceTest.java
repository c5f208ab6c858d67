/*
 * Checks that CustomCheckboxPreference lets a long title span more than one line: its view is
 * built through getView under a fresh FrameLayout parent, and the standard title TextView must
 * allow a maximum above one line.
 */
package com.caldedex.gamgam;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void theTitleWrapsAfterBinding() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
        preference.setTitle("Download over Wi-Fi only, so that mobile data is not used for audio");
        View view = preference.getView(null, new FrameLayout(RuntimeEnvironment.getApplication()));
        TextView title = view.findViewById(android.R.id.title);
        assertTrue(title.getMaxLines() > 1);
    }
}
