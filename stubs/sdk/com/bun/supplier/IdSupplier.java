// Stand-in of the MSA OAID SDK's com.bun.supplier.IdSupplier (device id service, not served).
package com.bun.supplier;

public interface IdSupplier {

    String getOAID();
}
