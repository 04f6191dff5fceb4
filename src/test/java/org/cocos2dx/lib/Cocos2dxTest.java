/*
 * Loading twice in one run shows exactly one toast, so the message comes with the first load only.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxTest {
    @Test
    public void messageShowsOnFirstLoadOnly() {
        Cocos2dx.load(RuntimeEnvironment.getApplication());
        Cocos2dx.load(RuntimeEnvironment.getApplication());

        assertEquals(1, ShadowToast.shownToastCount());
    }
}
