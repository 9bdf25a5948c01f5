/*
 * Lets clients register DpmTcmIface listeners with a process-wide singleton, but only when the
 * caller is not root and the TCM bit of persist.dpm.feature is set. The first accepted
 * registration starts a background thread that connects to the reserved "tcm" local socket,
 * retrying once a second. That thread reads nine-byte commands and, on "closeConn", calls
 * OnCloseIdleConn on every listener whose weak reference is still alive, pruning cleared ones. The
 * listener list doubles as the lock shared by registration and the receiver. When the receiver
 * gives up, it resets mReceiver to null so that a later registration starts a fresh thread.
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

/**
 * Class used by clients to register to TCM.
 * @see com.quicinc.tcmiface.DpmTcmIface
 *
 * {@hide}
 */
public class DpmTcmClient {

    private static final boolean DEBUG = false;
    private static final String TAG = "DpmTcmClient";

    static final String SOCKET_NAME_TCM = "tcm";
    static final int SOCKET_OPEN_RETRY_MILLISECONDS = 1000;
    static final int MAX_RETRY_COUNT = 120;
    /**
     * Bit 3 of the feature property, value 8.
     */
    private static final int DPM_CONFIG_FEATURE_MASK_TCM = 1 << 3;

    private TcmReceiver mReceiver = null;
    private Thread mReceiverThread;
    private static DpmTcmClient tcmclient = null;
    /**
     * Weak references do not keep clients alive; cleared entries are only pruned when a closeConn
     * command arrives.
     */
    private ArrayList<WeakReference<DpmTcmIface>> mTcmIfaces;

    private DpmTcmClient(){
        mTcmIfaces = new ArrayList<WeakReference<DpmTcmIface>>();
    }

    /**
     * Synchronized on the class, so concurrent first calls create a single instance.
     */
    public static synchronized DpmTcmClient getInstance(){
        if( tcmclient == null ){
            tcmclient = new DpmTcmClient();
        }
        return tcmclient;
    }

    /**
     * Function called by client to register for notifications from TCM
     * @param iface implementation of DpmTcmIface
     */

    public void registerTcmMonitor(DpmTcmIface iface){

        // Root callers are ignored silently, with nothing added to the list.
        if(Process.myUid() == Process.ROOT_UID){
            if (DEBUG) {Log.e(TAG, "TCM client should not run in system context");}
            return;
        }

        int dpmConfig = SystemProperties.getInt("persist.dpm.feature", 0);
        // For example, a property value of 12 (binary 1100) has bit 8 set and passes, while 4 does
        // not; a missing property reads as 0 and fails.
        boolean inited = ((dpmConfig & DPM_CONFIG_FEATURE_MASK_TCM) == DPM_CONFIG_FEATURE_MASK_TCM);
        if (!inited){
            if (DEBUG) {Log.e(TAG, "TCM doesn't inited after boot up");}
            return;
        }

        synchronized(mTcmIfaces){
            mTcmIfaces.add(new WeakReference<DpmTcmIface>(iface));
            // A null mReceiver means no receiver thread is running, so only the first registration
            // after start or after a shutdown launches one.
            if (mReceiver == null){
                try {
                   mReceiver = new TcmReceiver();
                   mReceiverThread = new Thread(mReceiver, "TcmReceiver");
                   mReceiverThread.start();
                } catch(Exception e){
                    if (DEBUG) {Log.e(TAG, "Failed to start TcmReceiver Thread"+e);}
                }
            }
        }
    }


    class TcmReceiver implements Runnable {
        @Override
        public void run() {
            int retryCount = 0;
            LocalSocket socket = null;

            try {
                for (;;) {
                    try {
                        socket = new LocalSocket();
                        LocalSocketAddress address = new LocalSocketAddress(SOCKET_NAME_TCM,
                                LocalSocketAddress.Namespace.RESERVED);
                            socket.connect(address);
                        if (DEBUG) {Log.d(TAG, "tcm socket connected");}
                        // Resetting here gives every later reconnect its own full set of 120
                        // attempts.
                        retryCount = 0;
                    } catch (IOException ex) {
                        try {
                            if (socket != null) socket.close();
                        } catch (IOException ex2) {
                            // ignore failure to close after failure to connect
                        }
                        // try again in 1 second
                        try {
                            Thread.sleep(SOCKET_OPEN_RETRY_MILLISECONDS);
                        } catch (InterruptedException er) {
                            Log.e(TAG, "tcm socket open retry timer was interrupted");
                        }
                        retryCount++;
                        // With a one-second sleep per failure, the thread stops after about two
                        // minutes of consecutive failed connects.
                        if (retryCount == MAX_RETRY_COUNT) {
                            Log.e(TAG, "Couldn't find '" + SOCKET_NAME_TCM + "' socket after "
                            + retryCount + "times. quit trying");
                            // Clearing this lets the next registerTcmMonitor call start a new
                            // receiver.
                            mReceiver = null;
                            return;
                        }
                        continue;
                    }
                    try {
                        while(true) {
                            // At most nine bytes are read into a ten-byte zeroed buffer, so a
                            // short read leaves trailing zero bytes and cannot match "closeConn".
                            byte[] buffer = new byte[10];
                            if (socket.getInputStream().read(buffer, 0, 9) < 0) {
                                // peer closed the socket; reconnect
                                throw new IOException("tcm socket closed");
                            }
                            // Decoding gives ten characters for ASCII input, and substring trims
                            // the string to the nine bytes that were read.
                            String command = new String(buffer).substring(0,9);
                            if (DEBUG) {Log.d(TAG, "buffer=" + command );}

                            // Any command other than closeConn is read and ignored.
                            if ("closeConn".equals(command)) {
                                //notify client
                                synchronized (mTcmIfaces) {
                                   if (DEBUG) {Log.d(TAG, "notify the clients about closeConn" );}
                                   for (int i=0; i < mTcmIfaces.size(); i++){
                                        DpmTcmIface iface = mTcmIfaces.get(i).get();
                                        if (iface == null)
                                             {
                                                 mTcmIfaces.remove(i);
                                                 // Stepping back keeps the element that shifted into
                                                 // slot i from being skipped.
                                                 i--;
                                                 // The empty check runs only when a cleared reference
                                                 // is removed, so the thread stops only after its
                                                 // last listener has been collected.
                                                 if (mTcmIfaces.size() == 0){
                                                      // no clients left, stop listening
                                                      try {
                                                          if (socket != null) socket.close();
                                                      } catch (IOException ex3) {
                                                      }
                                                      mReceiver = null;
                                                      return;
                                                 }
                                             } else {
                                                 try {
                                                     // Each listener call is wrapped separately, so one
                                                     // failing client does not stop the others from being
                                                     // notified.
                                                     iface.OnCloseIdleConn();
                                                } catch (Exception e) {
                                                    if (DEBUG) {Log.e(TAG, "failed to notify client: " + e);}
                                                }
                                       }
                                    }
                                }
                            }
                        } // end of while
                    }catch (Exception ex) {
                        // After a read failure or closed peer, the socket is closed and the outer
                        // loop reconnects.
                        Log.e(TAG, "read fail" + ex);
                        try {
                            if (socket != null) socket.close();
                        } catch (IOException ex2) {
                        }
                    }
                }// end of infinite for loop
            } catch (Throwable tr) {
                // Any throwable that escapes the loops ends the thread after it is logged.
                Log.e(TAG, "Uncaught exception " + tr);
            }
        }
    }
}
