// Stand-in of Kuaishou's com.kwai.monitor.log.OAIDProxy (ad service, not served): the app's OAID source.
package com.kwai.monitor.log;

public interface OAIDProxy {

    String getOAID();
}
