/*
 * Writes a string and an int through SharePreferenceHelper with Robolectric's application context
 * and reads them back. Keys that were never written read as an empty string and as 0, not as null
 * or an error.
 */
package tech.cydatra.local_authentication.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharePreferenceHelperTest {
    @Test
    public void valuesWrittenAreReadBackAndMissingOnesAreEmptyOrZero() {
        Context context = RuntimeEnvironment.getApplication();
        SharePreferenceHelper.putString(context, "name", "nova");
        SharePreferenceHelper.putInt(context, "count", 7);
        assertEquals("nova", SharePreferenceHelper.getString(context, "name"));
        assertEquals(7, SharePreferenceHelper.getInt(context, "count"));
        assertEquals("", SharePreferenceHelper.getString(context, "missing"));
        assertEquals(0, SharePreferenceHelper.getInt(context, "missing"));
    }
}
