/*
 * Holds one message system's settings: the Properties fetched from its remote config, its IP, its
 * dwbm key, and whether it is the default host. It extends the provider's PropertyKeyConst, so
 * that library's key-name constants can be reached through this type as well.
 */
package com.talrovel.lcba.messagesystem.api.config;

import com.aliyun.openservices.ons.api.PropertyKeyConst;

import java.util.Properties;

public class MQConfiguration extends PropertyKeyConst {

    public static final String GROUP_ID = "GROUP_ID";
    public static final String PID = "PID";
    public static final String CID = "CID";
    public static final String STR_DWBM = "STR_DWBM";
    /**
     * Initializer sets this to true only for a configuration key with exactly two dot-separated
     * parts. MessageClientFactory then adopts this config's dwbm as the default.
     */
    private Boolean isDefault = false;
    private Properties config = null;
    private String msgSysIP = null;
    private String dwbm = null;

    public MQConfiguration() {
    }

    /**
     * Only config is set here; the IP, dwbm and default flag stay at their initial values until
     * their setters run.
     */
    public MQConfiguration(Properties config) {
        super();
        this.config = config;
    }

    public Properties getConfig() {
        return this.config;
    }

    public String getMsgSysIP() {
        return msgSysIP;
    }

    public void setMsgSysIP(String msgSysIP) {
        this.msgSysIP = msgSysIP;
    }

    public String getDwbm() {
        return dwbm;
    }

    public void setDwbm(String dwbm) {
        this.dwbm = dwbm;
    }

    public Boolean getDefault() {
        return isDefault;
    }

    public void setDefault(Boolean aDefault) {
        isDefault = aDefault;
    }

    public void setConfig(Properties config) {
        this.config = config;
    }
}
