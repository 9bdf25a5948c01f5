/*
 * Checks what both DpmTcmClient builds must do, each test using TcmTestBase's fresh singleton,
 * per-test daemon and counting Client. Notices come only from daemon.send. Most tests end in
 * relayOneCloseConn, which waits for the one daemon connection and then expects exactly one notice
 * per listed client. The cases cover one shared receiver, exact message matching, refusal of root
 * callers and of feature 7, reconnecting, dropping collected clients, and replacing a receiver
 * that ended or gave up.
 */
package com.cysara.tcmclient;

import static org.junit.Assert.assertEquals;

import android.os.Process;
import android.os.SystemProperties;

import com.cysara.tcmstubs.TcmDaemon;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.lang.ref.WeakReference;

/** The rules that both parts share. */
public class DpmTcmClientTest extends TcmTestBase {

    @Test
    public void registeredClientsShareOneReceiver() throws Exception {
        Client first = new Client();
        Client second = new Client();
        register(first);
        register(second);
        assertEquals(1, liveReceivers());
        relayOneCloseConn(first, second);
    }

    @Test
    public void onlyCloseConnIsRelayedAndAThrowingClientStopsNoOther() throws Exception {
        Client throwing = new Client() {
            @Override
            public void OnCloseIdleConn() {
                super.OnCloseIdleConn();
                throw new IllegalStateException("client failure");
            }
        };
        Client other = new Client();
        register(throwing);
        register(other);
        awaitConnected();

        // The two wrongly cased messages go first; the exact counts of 1 below expect only
        // closeConn to notify, and throwing's count shows it was called while other still got its
        // notice.
        daemon.send("closeconn");
        daemon.send("CloseConn");
        daemon.send(CLOSE_CONN);
        await("the other client notified", () -> other.notices.get() > 0);
        assertEquals(1, other.notices.get());
        assertEquals(1, throwing.notices.get());
    }

    @Test
    public void rootCallersAndFeatureWithoutTcmBitRegisterNothing() throws Exception {
        int uid = Process.myUid();
        Client root = new Client();
        // The root uid applies only to this registration and is restored before the next one.
        ShadowProcess.setUid(Process.ROOT_UID);
        register(root);
        ShadowProcess.setUid(uid);

        Client featureOff = new Client();
        SystemProperties.set("persist.dpm.feature", "7");
        register(featureOff);
        // Neither the root caller nor feature 7 may have started a thread named TcmReceiver.
        assertEquals(0, liveReceivers());

        SystemProperties.set("persist.dpm.feature", "9");
        Client accepted = new Client();
        register(accepted);
        relayOneCloseConn(accepted);
        // The accepted client's notice must not reach either refused registration.
        assertEquals(0, root.notices.get());
        assertEquals(0, featureOff.notices.get());
    }

    @Test
    public void reconnectsWhenTheDaemonComesBack() throws Exception {
        Client client = new Client();
        register(client);
        awaitConnected();

        daemon.close();
        // The new daemon deletes and rebinds the same tcm path, and the receiver must reach it
        // without a new registration.
        daemon = new TcmDaemon(folder.getRoot().toPath());
        relayOneCloseConn(client);
    }

    @Test
    public void aCollectedClientIsDroppedWithoutSkippingTheNext() throws Exception {
        Client gone = new Client();
        WeakReference<Client> goneRef = new WeakReference<>(gone);
        register(gone);
        // With its only strong reference cleared, the await below passes only if the registration
        // does not keep the client reachable.
        gone = null;
        Client live = new Client();
        register(live);
        await("the first client collected", () -> {
            System.gc();
            return goneRef.get() == null;
        });
        relayOneCloseConn(live);
        // Exactly one daemon connection must remain after the collected client is skipped.
        assertEquals(1, daemon.clientCount());
    }

    @Test
    public void aReceiverThatEndedIsReplacedByALaterRegistration() throws Exception {
        register(new Client());
        awaitConnected();
        // endReceiver can end the receiver because the first client was only ever referenced by
        // the register call.
        endReceiver();

        Client client = new Client();
        register(client);
        relayOneCloseConn(client);
    }

    @Test
    public void aReceiverThatGaveUpIsReplacedByALaterRegistration() throws Exception {
        // With no daemon listening, the receiver's connects all fail and it keeps retrying.
        daemon.close();
        Client early = new Client();
        register(early);
        Thread receiver = receiverThread();
        // Each interrupt cuts short one wait between connects, so the 120 tries end soon.
        await("the receiver gives up", () -> {
            receiver.interrupt();
            return !receiver.isAlive();
        });

        daemon = new TcmDaemon(folder.getRoot().toPath());
        Client later = new Client();
        // This registration must start a fresh receiver that reaches the new daemon and also
        // serves the early client.
        register(later);
        relayOneCloseConn(early, later);
    }
}
