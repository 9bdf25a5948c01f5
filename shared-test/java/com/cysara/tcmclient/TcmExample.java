/*
 * Copies selected JVM system properties into Android SystemProperties, registers two printing
 * callbacks with the DpmTcmClient singleton and then only sleeps, so output appears as the
 * receiver relays what is sent to a separately run daemon.
 */
package com.cysara.tcmclient;

import android.os.SystemProperties;

import com.quicinc.tcmiface.DpmTcmIface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.Reference;

/**
 * The example, run by the README's command against either part: it sets the device's properties
 * from same-named -D options, registers two clients and waits -Dtcm.example.seconds (default 120)
 * while "closeConn" is typed into the daemon.
 */
@RunWith(RobolectricTestRunner.class)
public class TcmExample {

    @Test
    public void run() throws InterruptedException {
        for (String key : new String[] {"persist.dpm.feature", "persist.sys.dpmd.tcm",
                "persist.dpm.loglevel"}) {
            // Only keys given with -D are copied, so the rest keep their Robolectric defaults.
            if (System.getProperty(key) != null) {
                SystemProperties.set(key, System.getProperty(key));
            }
        }
        DpmTcmIface first = () -> System.out.println("client one: OnCloseIdleConn");
        DpmTcmIface second = () -> System.out.println("client two: OnCloseIdleConn");
        DpmTcmClient.getInstance().registerTcmMonitor(first);
        DpmTcmClient.getInstance().registerTcmMonitor(second);
        System.out.println("two clients registered; waiting for the daemon");

        // For example, -Dtcm.example.seconds=30 sleeps 30000 ms.
        Thread.sleep(Long.getLong("tcm.example.seconds", 120) * 1000);
        // The fences keep both lambdas reachable through the sleep; DpmTcmClientTest expects
        // registered clients to be collectable, and a collected callback would print nothing.
        Reference.reachabilityFence(first);
        Reference.reachabilityFence(second);
    }
}
