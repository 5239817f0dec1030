/*
 * Holds one voice message as Chat builds it, saves it through ChatMsgDao and shows it in its list.
 * Every field starts as null or false.
 */
package com.yw.chatutil;

public class ChatMsgEntity {
    /**
     * Numeric text: Chat sorts messages by its integer value and names the local audio file after
     * it.
     */
    private String VoiceId;
    public String getVoiceId() {
        return VoiceId;
    }
    public void setVoiceId(String voiceId) {
        this.VoiceId = voiceId;
    }
    private String DeviceID;
    public String getDeviceID() {
        return DeviceID;
    }
    public void setDeviceID(String deviceID) {
        this.DeviceID = deviceID;
    }
    private String LoginName;
    public String getLoginName() {
        return LoginName;
    }
    public void setLoginName(String loginName) {
        this.LoginName = loginName;
    }
    /**
     * Chat treats "1" as sent by this user and any other value as coming from the watch.
     */
    private String Source;
    public String getSource() {
        return Source;
    }
    public void setSource(String source) {
        this.Source = source;
    }
    /**
     * Absolute path of the message's local AMR file.
     */
    private String Path;
    public String getPath() {
        return Path;
    }
    public void setPath(String path) {
        this.Path = path;
    }
    /**
     * Duration in whole seconds, kept as text.
     */
    private String Length;
    public String getLength() {
        return Length;
    }
    public void setLength(String length) {
        this.Length = length;
    }
    private String CreateTime;
    public String getCreateTime() {
        return CreateTime;
    }
    public void setCreateTime(String createTime) {
        this.CreateTime = createTime;
    }
    private boolean Read;
    public boolean isRead() {
        return Read;
    }
    public void setRead(boolean read) {
        this.Read = read;
    }
}
