// Stand-in of Kuaishou's com.kwai.monitor.log.OAIDListener (ad service, not served).
package com.kwai.monitor.log;

public interface OAIDListener {

    void OnOAIDValid(String oaid);
}
