/*
 * Keeps one shared client per process that listens on the reserved local socket "tcm" and passes
 * each close-idle-connection request to registered DpmTcmIface listeners. Registration is skipped
 * for root, or when bit 0x08 of persist.dpm.feature is clear; otherwise the listener is held
 * weakly and one TcmReceiver thread is started if none is running. The thread connects, retrying
 * every second up to 120 times, then reads 9-byte messages and, on "closeConn", calls
 * OnCloseIdleConn on each live listener under the list lock. Setting persist.sys.dpmd.tcm to 1
 * stops further connection attempts, and mReceiver is cleared on exit so a later registration can
 * start a new thread.
 */
package com.cysara.tcmclient;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;
import android.os.SystemProperties;
import android.util.Log;

import com.quicinc.tcmiface.DpmTcmIface;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DpmTcmClient {
    private static final String TAG = "DpmTcmClient";
    /**
     * Static and only ever switched on by the constructor, so once set it stays on for every later
     * log check in the process.
     */
    private static boolean DEBUG = false;
    static final String SOCKET_NAME_TCM = "tcm";
    static final int SOCKET_OPEN_RETRY_MILLISECONDS = 1000;
    static final int MAX_RETRY_COUNT = 120;

    /**
     * Bit that must be set in persist.dpm.feature; the default 0x0F includes it, so an unset
     * property leaves the feature enabled.
     */
    private static final int DPM_CONFIG_FEATURE_MASK_TCM = 0x08;
    private static final int DPM_ENABLE_PROPERTY_MASK = 0x0F;
    /**
     * Only this value of persist.sys.dpmd.tcm is tested; any other value, including the default 2,
     * counts as on.
     */
    private static final int DPM_TCM_RUN_TIME_OFF = 0x01;
    private static final int DPM_TCM_RUN_TIME_ON = 0x02;

    /**
     * Written both by registerTcmMonitor and by the receiver thread, which re-reads the property
     * on each connection attempt.
     */
    private int tcmRuntimeFeature = DPM_TCM_RUN_TIME_ON;

    private TcmReceiver mReceiver = null;
    private Thread mReceiverThread;
    private static DpmTcmClient tcmclient = null;
    /**
     * Weak references let listeners be collected while registered; the list object is also the
     * lock for adding listeners, starting the receiver and dispatching events.
     */
    private ArrayList<WeakReference<DpmTcmIface>> mTcmIfaces =
                                        new ArrayList<WeakReference<DpmTcmIface>>();

    private DpmTcmClient() {
        int logLevel = SystemProperties.getInt("persist.dpm.loglevel", 0);
        // debug logging is only enabled by this specific log level value
        if (logLevel == 0x1E91) {
            DEBUG = true;
        }

        if (DEBUG) {
            Log.i(TAG, "DpmTcmClient constructor");
        }
    }

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized DpmTcmClient getInstance() {
        if (tcmclient == null) {
            tcmclient = new DpmTcmClient();
        }

        return tcmclient;
    }

    public void registerTcmMonitor(DpmTcmIface iface) {
        if (Process.myUid() == Process.ROOT_UID) {
            return;
        }

        Log.i(TAG, "RegisterTcmMonitor from: " + iface.getClass().getName());

        int dpmFeature = SystemProperties.getInt("persist.dpm.feature",
                                                        DPM_ENABLE_PROPERTY_MASK);
        if ((dpmFeature & DPM_CONFIG_FEATURE_MASK_TCM) != DPM_CONFIG_FEATURE_MASK_TCM) {
            if (DEBUG) {
                Log.i(TAG, "DpmTcmClient tcm is disabled");
            }
            return;
        }

        synchronized (mTcmIfaces) {
            // The listener is kept even if the runtime check below returns early, so a later
            // registration made after the property turns back on will start a thread that also
            // notifies it.
            mTcmIfaces.add(new WeakReference<DpmTcmIface>(iface));
            tcmRuntimeFeature = SystemProperties.getInt("persist.sys.dpmd.tcm",
                                                                DPM_TCM_RUN_TIME_ON);
            if (tcmRuntimeFeature == DPM_TCM_RUN_TIME_OFF) {
                if (DEBUG) {
                    Log.i(TAG, "DpmTcmClient tcm is disabled runtime");
                }
                return;
            }

            // A non-null mReceiver marks a running thread, so repeated registrations share one
            // socket reader.
            if (mReceiver == null) {
                try {
                    mReceiver = new TcmReceiver();
                    mReceiverThread = new Thread(mReceiver, "TcmReceiver");
                    mReceiverThread.start();
                } catch (Exception e) {
                    if (DEBUG) {
                        Log.i(TAG, "Thread new failed " + e);
                    }
                }
            }
        }
    }

    class TcmReceiver implements Runnable {

        public void run() {
            // Counts consecutive failed connects only; it is reset once a connection succeeds.
            int retryCount = 0;
            LocalSocket s = null;
            LocalSocketAddress l;
            try {
                for (;;) {
                    tcmRuntimeFeature = SystemProperties.getInt("persist.sys.dpmd.tcm",
                                                                        DPM_TCM_RUN_TIME_ON);
                    if (tcmRuntimeFeature == DPM_TCM_RUN_TIME_OFF) {
                        break;
                    }
                    try {
                        s = new LocalSocket();
                        l = new LocalSocketAddress(SOCKET_NAME_TCM,
                                                        LocalSocketAddress.Namespace.RESERVED);
                        s.connect(l);
                        if (DEBUG) {
                            Log.i(TAG, "connected to TCM");
                        }
                    } catch (IOException ex) {
                        // The failed socket is closed so each attempt starts with a new
                        // LocalSocket.
                        try {
                            if (s != null) {
                                s.close();
                            }
                        } catch (IOException ex2) {
                        }

                        try {
                            Thread.sleep(SOCKET_OPEN_RETRY_MILLISECONDS);
                        } catch (InterruptedException er) {
                            Log.e(TAG, "tcm socket open retry timer was interrupted");
                        }

                        // With 1000 ms between attempts, 120 straight failures give up after
                        // roughly two minutes.
                        if (++retryCount == MAX_RETRY_COUNT) {
                            Log.w(TAG, "Couldn't find '" + SOCKET_NAME_TCM
                                        + "' socket after " + retryCount + "times. quit trying");
                            break;
                        }
                        continue;
                    }
                    retryCount = 0;
                    int countRead = 0;
                    try {
                        for (;;) {
                            // A fresh zeroed buffer each read means a short read leaves zeros in
                            // the unread bytes, so a partial message does not match "closeConn".
                            byte[] buffer = new byte[10];
                            countRead = s.getInputStream().read(buffer, 0, 9);
                            // A result of 0 or -1 (end of stream) leaves the read loop, closes the
                            // socket and goes back to reconnecting.
                            if (countRead > 0) {
                                if ("closeConn".equals(new String(buffer).substring(0, 9))) {
                                    if (DEBUG) {
                                        Log.i(TAG, "received closeconn");
                                    }
                                    synchronized (mTcmIfaces) {
                                        // Index loop because stale entries are removed in place;
                                        // decrementing i keeps the element that shifts into the
                                        // freed slot from being skipped.
                                        for (int i = 0; i < mTcmIfaces.size(); i++) {
                                            DpmTcmIface networkPerfClient =
                                                mTcmIfaces.get(i).get();
                                            if (networkPerfClient != null) {
                                                try {
                                                    // A listener's exception is swallowed so the
                                                    // remaining listeners are still notified.
                                                    networkPerfClient.OnCloseIdleConn();
                                                } catch (Exception e) {
                                                }
                                            } else {
                                                mTcmIfaces.remove(i);
                                                --i;
                                                // The thread exits here only when removing a
                                                // collected listener leaves the list empty; a list
                                                // that is already empty keeps the thread reading.
                                                if (mTcmIfaces.size() == 0) {
                                                    try {
                                                        if (s != null) {
                                                            s.close();
                                                        }
                                                    } catch (IOException ex) {
                                                    }
                                                    if (DEBUG) {
                                                        Log.i(TAG, "Thread exit");
                                                    }
                                                    // Clearing mReceiver lets the next
                                                    // registerTcmMonitor call start a new receiver
                                                    // thread.
                                                    mReceiver = null;
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                Log.w(TAG, "read failed bytes countRead: " + countRead);
                                break;
                            }
                        }
                    } catch (Exception exception) {
                        // A read error ends this connection; control falls through to close the
                        // socket and retry the connection.
                        Log.e(TAG, "read fail with an exception" + exception);
                    }
                    try {
                        if (s != null) {
                            s.close();
                        }
                    } catch (IOException ex) {
                    }
                }
            } catch (Throwable tr) {
                // Anything escaping the loops ends the thread, which still clears mReceiver below
                // so a later registration can restart it.
                Log.e(TAG, "Uncaught exception " + tr);
            }
            if (DEBUG) {
                Log.i(TAG, "Thread exit");
            }
            mReceiver = null;
        }
    }
}
