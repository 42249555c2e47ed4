package com.lorrivel.snakerpg;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the part of the game's Lua scripts: `mvn -q test -Dtest=LuaExample` prints each callback
 * and notice that Lua receives ("call <luaFunctionId> <value>").
 */
@RunWith(RobolectricTestRunner.class)
public class LuaExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        MyTalking.initSDK("example-key", 1);

        MyTalking.login("alice", "{\"name\":\"Alice\"}", "100");
        MyTalking.sendMessage(MyTalking.MyTalking_Type_User, "bob", "hello bob");
        Thread.sleep(700); // the nickname reaches the server 500 ms after login
        MyTalking.logout();

        MyTalking.login("bob", "{\"name\":\"Bob\"}", "100");
        MyTalking.getSessionList(2);
        MyTalking.getMessageList(MyTalking.MyTalking_Type_User, "alice", true, 3);
        MyTalking.getUnreadMessageCount(MyTalking.MyTalking_Type_User, "alice", 4);
        Thread.sleep(700);

        MyTalking.startRecord(MyTalking.MyTalking_Type_User, "alice", 5);
        MyTalkingTest.idle(1500); // Robolectric's clock: a recording of 1.5 s
        MyTalking.stopRecord();
        MyTalking.logout();

        MyTalking.login("alice", "{\"name\":\"Alice\"}", "100");
        MyTalking.getMessageList(MyTalking.MyTalking_Type_User, "bob", true, 6);
        JSONArray messages = new JSONArray(MyTalkingTest.lua(6).get(0));
        String voiceID = messages.getJSONObject(messages.length() - 1).getString("messageID");
        MyTalking.startPlay(voiceID, 7); // downloads the voice
        MyTalking.startPlay(voiceID, 8); // plays it
        MyTalkingTest.idle(1500);

        MyTalking.findUser("b");
        app.destroy();
    }
}
