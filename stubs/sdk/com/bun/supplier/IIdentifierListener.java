// Stand-in of the MSA OAID SDK's com.bun.supplier.IIdentifierListener (device id service, not served).
package com.bun.supplier;

public interface IIdentifierListener {

    void OnSupport(boolean isSupport, IdSupplier supplier);
}
