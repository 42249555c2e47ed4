/* Part of the in-memory replacement for the Gotye IM SDK (see GotyeAPI): a user and its info (the nickname). */
package com.gotye.api;

public class GotyeUser extends GotyeChatTarget {
    private String info = "";

    public GotyeUser(String name) {
        super(GotyeChatTargetType.GotyeChatTargetTypeUser, name, 0);
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
