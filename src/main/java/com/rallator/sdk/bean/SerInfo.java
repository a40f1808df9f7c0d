/*
 * Role and server details that DrataLix.setUserInfo copies from the game's role JSON (roleId,
 * zoneId, zoneName, roleName, roleLevel) and passes to XDSdk.passSerInfo.
 */
package com.rallator.sdk.bean;

/**
 * 角色及服务器信息
 */
public class SerInfo {
    private String roleId;
    /**
     * Server id as a number; setUserInfo stores 0 when zoneId is missing or not numeric.
     */
    private int serverId;
    private String serverName;
    private String gameRole;
    /**
     * Also 0 when roleLevel is missing or not numeric in the role JSON.
     */
    private int roleLevel;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getGameRole() {
        return gameRole;
    }

    public void setGameRole(String gameRole) {
        this.gameRole = gameRole;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    @Override
    public String toString() {
        return "SerInfo{roleId=" + roleId + ", serverId=" + serverId + ", serverName=" + serverName
                + ", gameRole=" + gameRole + ", roleLevel=" + roleLevel + "}";
    }
}
