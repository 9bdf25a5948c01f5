/*
 * Checks the rules of the 001 DpmTcmClient. With persist.dpm.feature unset, a registration still
 * starts a receiver that relays closeConn. With persist.sys.dpmd.tcm set to "1", registration
 * succeeds but no receiver runs until the property is cleared and another client registers, and a
 * running receiver stops at its next reconnect. The constructor logs only under one exact log
 * level, and each test starts from the fresh singleton and daemon that TcmTestBase sets up.
 */
package com.cysara.tcmclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The rules of part 001 alone. */
public class DpmTcmClient001Test extends TcmTestBase {

    @Test
    public void featureUnsetLeavesTcmOn() throws Exception {
        SystemProperties.set("persist.dpm.feature", null);
        Client client = new Client();
        register(client);
        relayOneCloseConn(client);
    }

    @Test
    public void runtimeOffRegistersButStartsNoReceiverUntilALaterRegistration() throws Exception {
        SystemProperties.set("persist.sys.dpmd.tcm", "1");
        Client early = new Client();
        register(early);
        // The early registration is expected to be kept even though no thread named TcmReceiver
        // was started.
        assertEquals(0, liveReceivers());

        SystemProperties.set("persist.sys.dpmd.tcm", null);
        Client later = new Client();
        register(later);
        // Both clients must get the one notice, so the client registered while TCM was off has to
        // be served by the receiver that the later registration starts.
        relayOneCloseConn(early, later);
    }

    @Test
    public void runtimeOffEndsTheReceiverAtTheNextReconnect() throws Exception {
        Client client = new Client();
        register(client);
        awaitConnected();
        Thread receiver = receiverThread();

        SystemProperties.set("persist.sys.dpmd.tcm", "1");
        // Dropping the connection forces a reconnect, where the receiver is expected to read the
        // property and stop; join allows 10 s, after which the thread must be dead.
        daemon.close();
        receiver.join(10_000);
        assertFalse(receiver.isAlive());
    }

    @Test
    public void onlyLogLevel0x1E91TurnsOnDebugLogs() throws Exception {
        SystemProperties.set("persist.dpm.loglevel", String.valueOf(0x1E90));
        DpmTcmClient.getInstance();
        // The first getInstance, under 0x1E90, must log nothing under this tag.
        assertTrue(ShadowLog.getLogsForTag("DpmTcmClient").isEmpty());

        // Clearing the static field makes the next getInstance build a new instance, so its
        // constructor runs again under the new level.
        singleton().set(null, null);
        SystemProperties.set("persist.dpm.loglevel", String.valueOf(0x1E91));
        DpmTcmClient.getInstance();
        assertEquals("DpmTcmClient constructor",
                ShadowLog.getLogsForTag("DpmTcmClient").get(0).msg);
    }
}
