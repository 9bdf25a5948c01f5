/*
 * Checks the 002 DpmTcmClient's own rule: with persist.dpm.feature unset, a registration starts no
 * receiver thread.
 */
package com.cysara.tcmclient;

import static org.junit.Assert.assertEquals;

import android.os.SystemProperties;

import org.junit.Test;

/** The rules of part 002 alone. */
public class DpmTcmClient002Test extends TcmTestBase {

    @Test
    public void featureUnsetLeavesTcmOff() {
        SystemProperties.set("persist.dpm.feature", null);
        register(new Client());
        assertEquals(0, liveReceivers());
    }
}
