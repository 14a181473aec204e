// Stand-in of Toutiao's com.bytedance.applog.IOaidObserver (ad service, not served).
package com.bytedance.applog;

public interface IOaidObserver {

    void onOaidLoaded(Oaid oaid);

    class Oaid {

        public final String id;

        public Oaid(String id) {
            this.id = id;
        }
    }
}
