/* Stand-in of the host framework (Chameleon channel framework) that loads GuoziChannelAPI; only the members GuoziChannelAPI uses. */
package prj.chameleon.entity;

public class PayParam {
    public String orderId;
    public String roleId;
    public String serverId;
    public String productName;
    public String notifyUrl;
    public int realPayMoney;

    public String getOrderId() {
        return orderId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getProductName() {
        return productName;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public int getRealPayMoney() {
        return realPayMoney;
    }
}
