// Stand-in for the channel SDK's role record (sign-in and billing service, not rebuilt): see README.
package com.sjjh.utils;

public class JuHeGameData {
    private String roleCreateTime, roleId, roleLevel, roleName, serverId, serverName;
    private String roleVip, rolePower, roleParty, roleBalance, roleReincarnation, extendInfo;

    public void setRoleCreateTime(String v) { roleCreateTime = v; }
    public void setRoleId(String v) { roleId = v; }
    public void setRoleLevel(String v) { roleLevel = v; }
    public void setRoleName(String v) { roleName = v; }
    public void setServerId(String v) { serverId = v; }
    public void setServerName(String v) { serverName = v; }
    public void setRoleVip(String v) { roleVip = v; }
    public void setRolePower(String v) { rolePower = v; }
    public void setRoleParty(String v) { roleParty = v; }
    public void setRoleBalance(String v) { roleBalance = v; }
    public void setRoleReincarnation(String v) { roleReincarnation = v; }
    public void setExtendInfo(String v) { extendInfo = v; }

    @Override
    public String toString() {
        return "roleId=" + roleId + " roleName=" + roleName + " roleLevel=" + roleLevel + " serverId=" + serverId
                + " serverName=" + serverName + " roleCreateTime=" + roleCreateTime;
    }
}
