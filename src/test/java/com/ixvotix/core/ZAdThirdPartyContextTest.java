/*
 * Checks that ZAdThirdPartyContext ignores a null context and keeps the instance made from the
 * first non-null one, so a later initialize call neither replaces it nor clears the initialized
 * flag.
 */
package com.ixvotix.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZAdThirdPartyContextTest {
    @Test
    public void firstNonNullContextWins() {
        ZAdThirdPartyContext.initialize(null);
        assertFalse(ZAdThirdPartyContext.isInitialized());
        assertNull(ZAdThirdPartyContext.instance());

        // Two distinct anonymous contexts make a replacement visible: assertSame fails if the
        // second call builds a new instance.
        ZAdThirdPartyContext.initialize(new ZAdContext() {});
        ZAdThirdPartyContext first = ZAdThirdPartyContext.instance();
        ZAdThirdPartyContext.initialize(new ZAdContext() {});
        assertTrue(ZAdThirdPartyContext.isInitialized());
        assertSame(first, ZAdThirdPartyContext.instance());
    }
}
