/*
 * Before each test the fixture points ShadowLocalSocket at a new temporary folder, starts a
 * TcmDaemon there, sets the feature property and clears the DpmTcmClient singleton by reflection.
 * After each test it waits until the receiver thread is gone and the daemon holds no connection,
 * then closes the daemon. Tests reach private state through singleton and receiverThread, and they
 * poll with await instead of sleeping for fixed times.
 */
package com.cysara.tcmclient;

import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.cysara.tcmstubs.TcmDaemon;
import com.quicinc.tcmiface.DpmTcmIface;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Each test gets a fresh DpmTcmClient, its own socket folder and a daemon serving "tcm" there,
 * with persist.dpm.feature = 9 (TCM on in both parts).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TcmTestBase {
    static final String CLOSE_CONN = "closeConn";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Tests that restart the daemon replace this field, so stopReceiver closes whichever daemon is
     * current.
     */
    TcmDaemon daemon;

    /** Counts its notices. */
    static class Client implements DpmTcmIface {
        final AtomicInteger notices = new AtomicInteger();

        @Override
        public void OnCloseIdleConn() {
            notices.incrementAndGet();
        }
    }

    @Before
    public void startDaemon() throws Exception {
        // ShadowLocalSocket reads this JVM property at each connect, so the receiver dials this
        // test's socket.
        System.setProperty("reserved.socket.dir", folder.getRoot().getPath());
        daemon = new TcmDaemon(folder.getRoot().toPath());
        SystemProperties.set("persist.dpm.feature", "9");
        // A null static field makes the test's first getInstance construct anew under the
        // properties just set.
        singleton().set(null, null);
    }

    /** Ends this test's receiver so that none lives on into the next test. */
    @After
    public void stopReceiver() throws Exception {
        // The receiver needs the daemon to deliver closeConn, so the daemon is closed only after
        // the receiver has ended.
        endReceiver();
        daemon.close();
    }

    /**
     * The field is static, so get and set take a null target.
     */
    static Field singleton() throws NoSuchFieldException {
        Field field = DpmTcmClient.class.getDeclaredField("tcmclient");
        field.setAccessible(true);
        return field;
    }

    static Thread receiverThread() throws Exception {
        Object client = singleton().get(null);
        if (client == null) {
            // No getInstance has run since the last reset, so there is no receiver to find.
            return null;
        }
        Field field = DpmTcmClient.class.getDeclaredField("mReceiverThread");
        field.setAccessible(true);
        return (Thread) field.get(client);
    }

    static void register(DpmTcmIface client) {
        DpmTcmClient.getInstance().registerTcmMonitor(client);
    }

    /**
     * Once the clients of the test are unreachable, they are collected and a "closeConn" makes the
     * receiver close its socket and end.
     */
    void endReceiver() throws Exception {
        Thread receiver = receiverThread();
        if (receiver != null) {
            // Each poll runs GC so that unreferenced clients are collected, then sends closeConn;
            // the receiver is expected to end once one arrives with no live client.
            await("the receiver ends", () -> {
                System.gc();
                daemon.send(CLOSE_CONN);
                return !receiver.isAlive();
            });
        }
        // Runs even with no receiver thread, so that no connection carries over into the next
        // test.
        await("the daemon sees the socket closed", () -> daemon.clientCount() == 0);
    }

    void awaitConnected() throws InterruptedException {
        await("the receiver connects", () -> daemon.clientCount() == 1);
    }

    /** Once the receiver is connected, sends one "closeConn" that each client must get. */
    void relayOneCloseConn(Client... clients) throws InterruptedException {
        awaitConnected();
        daemon.send(CLOSE_CONN);
        // Requiring exactly 1 means a repeated relay also fails, by timing out.
        await("every client notified",
                () -> Arrays.stream(clients).allMatch(c -> c.notices.get() == 1));
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Polls every 20 ms; the assertion fails only when the condition is still false past the
        // 10 s deadline.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + what, System.nanoTime() < deadline);
            Thread.sleep(20);
        }
    }

    static long liveReceivers() {
        // Matches by thread name, so a receiver left from another test would also count;
        // stopReceiver keeps that from happening.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("TcmReceiver") && t.isAlive()).count();
    }
}
