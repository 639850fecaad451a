/*
 * Checks TextUtils.parseTTN on free text: the first waybill-shaped token wins, whether all digits
 * or letters around digits, and text holding only short numbers gives null.
 */
package com.drabetro.tracker.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class TextUtilsTest {

    @Test
    public void parseTtnFindsFirstWaybillInText() {
        assertEquals("20450000000081", TextUtils.parseTTN("ТТН 20450000000081, оплата 150 грн"));
        assertEquals("RA123456789UA", TextUtils.parseTTN("track RA123456789UA and 20450000000081"));
        assertNull(TextUtils.parseTTN("код 1234, телефон 050-123"));
    }
}
