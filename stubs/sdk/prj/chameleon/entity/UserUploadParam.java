/* Stand-in of the host framework (Chameleon channel framework) that loads GuoziChannelAPI; only the members GuoziChannelAPI uses. */
package prj.chameleon.entity;

public class UserUploadParam {
    /** 1 enter server, 2 create role, 3 level change. */
    public int actionType;
    public String serverId;
    public String roleId;
    public String roleName;
    public int roleLevel;
    public int vipLevel;
    public String balance;
    public long roleCreateTime;
    public long roleUpdateTime;
    public String careerLevel;

    public int getActionType() {
        return actionType;
    }

    public String getServerId() {
        return serverId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public String getBalance() {
        return balance;
    }

    public long getRoleCreateTime() {
        return roleCreateTime;
    }

    public long getRoleUpdateTime() {
        return roleUpdateTime;
    }

    public String getCareer_level() {
        return careerLevel;
    }
}
