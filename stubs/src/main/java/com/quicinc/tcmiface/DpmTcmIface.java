// Stand-in: the client interface of a library that can't be had here, with the one member that
// both DpmTcmClient parts call.
package com.quicinc.tcmiface;

/** A client of DpmTcmClient, told when the "tcm" daemon asks for idle connections to close. */
public interface DpmTcmIface {
    void OnCloseIdleConn();
}
