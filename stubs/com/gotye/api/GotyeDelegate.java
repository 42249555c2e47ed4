/* Part of the in-memory replacement for the Gotye IM SDK (see GotyeAPI): the SDK's callbacks, empty by default. */
package com.gotye.api;

import java.util.List;

public class GotyeDelegate {
    public void onLogin(int code, GotyeUser user) {}
    public void onLogout(int code) {}
    public void onReconnecting(int code, GotyeUser user) {}
    public void onGetProfile(int code, GotyeUser currentLoginUser) {}
    public void onModifyUserInfo(int code, GotyeUser user) {}
    public void onGetUserDetail(int code, GotyeUser user) {}
    public void onSearchUserList(int code, int requestID, List<GotyeUser> userList, List<GotyeUser> unfindedNameList) {}
    public void onGetGroupList(int code, List<GotyeGroup> groupList) {}
    public void onSearchGroupList(int code, int requestID, List<GotyeGroup> groupList, List<GotyeGroup> unfindedIDList) {}
    public void onJoinGroup(int code, GotyeGroup group) {}
    public void onSendMessage(int code, GotyeMessage message) {}
    public void onReceiveMessage(GotyeMessage message) {}
    public void onDownloadMediaInMessage(int code, GotyeMessage message) {}
    public void onStartTalk(int code, boolean isFinish, int duration, GotyeChatTarget target) {}
    public void onStopTalk(int code, GotyeMessage message, boolean canceled) {}
    public void onPlayStart(int code, GotyeMessage message) {}
    public void onPlayStop(int code) {}
}
