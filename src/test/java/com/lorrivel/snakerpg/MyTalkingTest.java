/*
 * Runs MyTalking through an AppActivity built by Robolectric and checks what reaches Lua by
 * reading back the log lines written under Cocos2dxLuaJavaBridge.TAG as "call <id> <value>".
 * Before each test, the activity is created and initSDK points notices at function NOTICE. The
 * lua, notices and commands helpers then filter that log by function id and by each notice's
 * mainCommond. GotyeAPI is one instance for the whole process and keeps its users, groups and
 * waiting messages between tests, so each test uses fresh names and group numbers. Real sleeps
 * wait for timer-driven work, while idle moves the main Looper's clock.
 */
package com.lorrivel.snakerpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeDelegate;
import com.gotye.api.GotyeUser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** MyTalking as AppActivity joins it; each test has its own users and groups, as GotyeAPI lives on. */
@RunWith(RobolectricTestRunner.class)
public class MyTalkingTest {
    /**
     * Every notice is a JSON object with a mainCommond field and goes to this function id, unless
     * a test calls initSDK again.
     */
    static final int NOTICE = 1;
    static final int USER = MyTalking.MyTalking_Type_User;
    static final int GROUP = MyTalking.MyTalking_Type_Group;

    /**
     * Tests that destroy the activity themselves set this to null, so stop does not destroy it a
     * second time.
     */
    private ActivityController<AppActivity> app;

    @Before
    public void start() {
        app = Robolectric.buildActivity(AppActivity.class).setup();
        MyTalking.initSDK("key", NOTICE);
    }

    @After
    public void stop() {
        if (app != null) {
            app.destroy();
        }
    }

    /** The values that Lua function id received, in order. */
    static List<String> lua(int id) {
        List<String> values = new ArrayList<>();
        // The trailing space keeps ids apart: for id 1 the prefix "call 1 " takes the value from
        // "call 1 {..}" but skips "call 12 x".
        String call = "call " + id + " ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
            if (item.msg.startsWith(call)) {
                values.add(item.msg.substring(call.length()));
            }
        }
        return values;
    }

    static List<JSONObject> notices(String command) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (String value : lua(NOTICE)) {
            JSONObject notice = new JSONObject(value);
            if (notice.getString("mainCommond").equals(command)) {
                found.add(notice);
            }
        }
        return found;
    }

    /** The notices' commands in order, user details left out. */
    static List<String> commands() throws JSONException {
        List<String> found = new ArrayList<>();
        for (String value : lua(NOTICE)) {
            String command = new JSONObject(value).getString("mainCommond");
            // A UserInfo notice follows each message (see eachMessageAsksForTheSendersDetails), so
            // these are dropped to keep the order checks on the other commands exact.
            if (!command.equals(MyTalking.MainCommond_UserInfo)) {
                found.add(command);
            }
        }
        return found;
    }

    static String nickName(String user) {
        // forceRequest is false, so GotyeAPI only reads the stored info and calls no listener;
        // reading a nickname therefore adds no notice to the log.
        return GotyeAPI.getInstance().getUserDetail(new GotyeUser(user), false).getInfo();
    }

    static void idle(long millis) {
        // This also advances SystemClock.uptimeMillis, which GotyeAPI uses to time a recording. It
        // also runs callbacks that fall due, such as the end of playback posted with postDelayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The live threads of java.util.Timer objects. */
    static List<Thread> timers() {
        List<Thread> found = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Threads of java.util.Timer are named "Timer-" plus a number. Tests compare this list
            // before and after to show that any timer started in between has ended.
            if (thread.getName().startsWith("Timer-")) {
                found.add(thread);
            }
        }
        return found;
    }

    @Test
    public void destroyDetachesFromTheSdk() {
        app.destroy();
        app = null;
        // A new initSDK must not reattach: logout and a forced getUserDetail call every GotyeAPI
        // listener, and getSessionList asks for a callback, yet the Lua log must stay empty.
        MyTalking.initSDK("key", 2);
        MyTalking.logout();
        GotyeAPI.getInstance().getUserDetail(new GotyeUser("d1"), true);
        MyTalking.getSessionList(2);
        assertTrue(ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG).isEmpty());
    }

    @Test
    public void initSdkSendsLaterNoticesToItsFunction() {
        MyTalking.initSDK("key", 9);
        MyTalking.login("i2a", "", "20");
        MyTalking.sendMessage(USER, "i2b", "hi");
        assertTrue(lua(9).size() > 0);
        assertTrue(lua(NOTICE).isEmpty());
    }

    @Test
    public void loginReceivesWaitingMessagesJoinsTheGroupAndSetsTheNickName() throws Exception {
        List<Thread> before = timers();
        MyTalking.login("l3a", "", "30");
        // l3b has not logged in yet, so GotyeAPI keeps this message waiting; l3b's login must
        // fetch it and pass it on as a ReciveMessage notice.
        MyTalking.sendMessage(USER, "l3b", "hello");
        MyTalking.logout();
        MyTalking.login("l3b", "{\"n\":\"B\"}", "30");
        JSONObject received = notices(MyTalking.MainCommond_ReciveMessage).get(0).getJSONObject("message");
        assertEquals("l3a", received.getString("sendUserName"));
        assertEquals("hello", received.getString("text"));
        MyTalking.sendMessage(GROUP, "30", "all");
        // The index is 1 because index 0 is l3a's message above. A result of 0 shows that login
        // joined group 30, since GotyeAPI answers 804 to a sender outside the group.
        assertEquals(0, notices(MyTalking.MainCommond_SendMessage).get(1).getInt("result"));
        // GotyeAPI stores an empty info on a first login, and the nickname given to login arrives
        // only after a delay, hence the 800 ms sleep.
        assertEquals("", nickName("l3b"));
        Thread.sleep(800);
        assertEquals("{\"n\":\"B\"}", nickName("l3b"));
        // Offline, the nickname fails and is tried again 10 s later.
        MyTalking.login("l3b", "{\"n\":\"C\"}", "30");
        // Logging out at once makes the delayed update run offline, where GotyeAPI refuses it; the
        // 10500 ms sleep covers the retry with some margin.
        MyTalking.logout();
        Thread.sleep(800);
        MyTalking.login("l3b", "{\"n\":\"C\"}", "30");
        Thread.sleep(10500);
        assertEquals("{\"n\":\"C\"}", nickName("l3b"));
        List<Thread> left = timers();
        left.removeAll(before);
        assertEquals(0, left.size());
    }

    @Test
    public void loginWithANonNumericGroupThrowsAndKeepsTheOldValues() throws Exception {
        MyTalking.login("l3c", "{\"n\":1}", "31");
        try {
            MyTalking.login("l3c", "{\"n\":2}", "abc");
            fail();
        } catch (NumberFormatException expected) {
        }
        // The failed login must not replace the pending nickname: after the delay, the server
        // still holds {"n":1}.
        Thread.sleep(800);
        assertEquals("{\"n\":1}", nickName("l3c"));
    }

    @Test
    public void aRefusedLoginIsTriedEverySecondUntilDestroy() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        // GotyeAPI calls onLogin on every listener for each login, refused or not, so this counts
        // attempts.
        GotyeDelegate counter = new GotyeDelegate() {
            @Override
            public void onLogin(int code, GotyeUser user) {
                tries.incrementAndGet();
            }
        };
        GotyeAPI.getInstance().addListener(counter);
        List<Thread> before = timers();
        // An empty name is refused with code 1. Three tries by 2.6 s means the first call plus
        // retries at about 1 s and 2 s.
        MyTalking.login("", "", "32");
        Thread.sleep(2600);
        assertEquals(3, tries.get());
        // After destroy no retry may follow: the count stays 3 through another 1.5 s, and no new
        // Timer thread remains.
        app.destroy();
        app = null;
        Thread.sleep(1500);
        // GotyeAPI outlives the test, so the counter is removed before it could count logins from
        // later tests.
        GotyeAPI.getInstance().removeListener(counter);
        assertEquals(3, tries.get());
        List<Thread> left = timers();
        left.removeAll(before);
        assertEquals(0, left.size());
    }

    @Test
    public void logoutTakesTheUserOffline() {
        MyTalking.login("o4", "", "40");
        assertEquals(1, GotyeAPI.getInstance().isOnline());
        MyTalking.logout();
        assertEquals(0, GotyeAPI.getInstance().isOnline());
    }

    @Test
    public void setNickNameChangesTheServerOnlyOnline() {
        MyTalking.login("n5", "", "50");
        MyTalking.setNickName("{\"n\":5}");
        assertEquals("{\"n\":5}", nickName("n5"));
        MyTalking.logout();
        MyTalking.setNickName("{\"n\":6}");
        assertEquals("{\"n\":5}", nickName("n5"));
    }

    @Test
    public void joinAndLeaveGroupChangeMembership() throws Exception {
        MyTalking.login("g6", "", "60");
        MyTalking.joinGroup("61");
        MyTalking.sendMessage(GROUP, "61", "in");
        MyTalking.leaveGroup("61");
        // A non-numeric group is expected not to throw here, unlike in login, and not to touch the
        // membership of group 61.
        MyTalking.joinGroup("x");
        MyTalking.leaveGroup("x");
        MyTalking.sendMessage(GROUP, "61", "out");
        List<JSONObject> sent = notices(MyTalking.MainCommond_SendMessage);
        assertEquals(0, sent.get(0).getInt("result"));
        // 804 is GotyeAPI's answer to a sender outside the group, so this shows that leaveGroup
        // removed g6 from group 61.
        assertEquals(804, sent.get(1).getInt("result"));
    }

    @Test
    public void sendMessageReachesTheReceiverAndEachOtherGroupMember() throws Exception {
        MyTalking.login("s7a", "", "70");
        MyTalking.login("s7b", "", "70");
        MyTalking.sendMessage(USER, "s7a", "to a");
        MyTalking.sendMessage(GROUP, "70", "to all");
        // An empty receiver or empty text gives no SendMessage notice, which is why sent holds
        // only 2 entries.
        MyTalking.sendMessage(USER, "", "nothing");
        MyTalking.sendMessage(USER, "s7a", "");
        List<JSONObject> sent = notices(MyTalking.MainCommond_SendMessage);
        assertEquals(2, sent.size());
        assertEquals(0, sent.get(0).getInt("result"));
        assertEquals("s7a", sent.get(0).getJSONObject("message").getString("receive"));
        assertEquals(70, sent.get(1).getJSONObject("message").getLong("receive"));
        // Only s7b is logged in here, so the messages wait in GotyeAPI until s7a logs in again.
        // The group copy goes to every member except the sender.
        assertTrue(notices(MyTalking.MainCommond_ReciveMessage).isEmpty());
        MyTalking.login("s7a", "", "70");
        List<JSONObject> received = notices(MyTalking.MainCommond_ReciveMessage);
        assertEquals("to a", received.get(0).getJSONObject("message").getString("text"));
        assertEquals("group", received.get(1).getJSONObject("message").getString("charType"));
    }

    @Test
    public void aGroupTheSenderIsNotInGives804AndDeletesTheSession() throws Exception {
        MyTalking.login("s7c", "", "71");
        MyTalking.sendMessage(GROUP, "79", "hi");
        assertEquals(804, notices(MyTalking.MainCommond_SendMessage).get(0).getInt("result"));
        // GotyeAPI files the message in the session before checking membership, so the empty list
        // shows that the 804 led to that session being deleted.
        MyTalking.getMessageList(GROUP, "79", true, 2);
        assertEquals("[]", lua(2).get(0));
    }

    @Test
    public void startTalkToClearsTheUnreadCountAndLoadsTheMessagesForPlay() {
        MyTalking.login("t8a", "", "80");
        MyTalking.sendMessage(USER, "t8b", "one");
        MyTalking.login("t8b", "", "80");
        // Activating the session clears the unread count of 1 left by t8b's login, so the count
        // below reports 0.
        MyTalking.startTalkTo(USER, "t8a");
        MyTalking.getUnreadMessageCount(USER, "t8a", 2);
        MyTalking.startPlay("999999", 3);
        MyTalking.stopTalkTo(USER, "t8a");
        MyTalking.startPlay("999999", 4);
        assertEquals(Arrays.asList("0"), lua(2));
        assertEquals(Arrays.asList("0"), lua(3));
        assertEquals(Arrays.asList("0"), lua(4));
    }

    @Test
    public void getSessionListListsUserSessionsOnly() {
        MyTalking.login("l9b", "", "90");
        // l9b's info becomes "plain", which is not JSON, yet the listing expects targetNickName
        // {}, as for an empty info.
        MyTalking.setNickName("plain");
        MyTalking.login("l9a", "", "90");
        MyTalking.sendMessage(USER, "l9b", "hi");
        MyTalking.sendMessage(GROUP, "90", "all");
        MyTalking.getSessionList(2);
        assertEquals("[{\"targetName\":\"l9b\",\"targetNickName\":\"{}\",\"unReadCount\":0}]", lua(2).get(0));
    }

    @Test
    public void getUnreadMessageCountCountsWhatArrived() {
        MyTalking.login("u10a", "", "100");
        MyTalking.sendMessage(USER, "u10b", "one");
        MyTalking.sendMessage(USER, "u10b", "two");
        MyTalking.login("u10b", "", "100");
        // Both messages arrive at u10b's login into an inactive session, so GotyeAPI counts 2
        // unread.
        MyTalking.getUnreadMessageCount(USER, "u10a", 2);
        assertEquals(Arrays.asList("2"), lua(2));
    }

    @Test
    public void getMessageListGivesTheSessionsMessagesOrTheListLoadedBefore() throws Exception {
        MyTalking.login("m11a", "", "110");
        MyTalking.sendMessage(USER, "m11b", "first");
        MyTalking.sendMessage(USER, "m11b", "second");
        MyTalking.getMessageList(USER, "m11b", true, 2);
        // abc is not a group number; the expected value is the list that the previous call loaded.
        MyTalking.getMessageList(GROUP, "abc", true, 3);
        JSONArray list = new JSONArray(lua(2).get(0));
        assertEquals(2, list.length());
        JSONObject first = list.getJSONObject(0);
        assertEquals("GotyeMessageTypeText", first.getString("messageType"));
        assertEquals("m11a", first.getString("sendUserName"));
        assertEquals("{}", first.getString("sendNickName"));
        assertEquals("user", first.getString("charType"));
        assertEquals("m11b", first.getString("receive"));
        assertEquals("first", first.getString("text"));
        assertTrue(!first.has("voiceTime"));
        assertEquals(lua(2), lua(3));
    }

    @Test
    public void findUserSendsTheUsersFound() throws Exception {
        MyTalking.login("f12anna", "", "120");
        MyTalking.setNickName("{\"n\":\"Anna\"}");
        MyTalking.login("f12annie", "", "120");
        MyTalking.login("f12bob", "", "120");
        // Names are matched by substring in name order, so f12ann finds f12anna and then f12annie
        // but not f12bob, and f12zed finds no one.
        MyTalking.findUser("f12ann");
        MyTalking.findUser("f12zed");
        List<JSONObject> found = notices(MyTalking.MainCommond_FindUser);
        JSONArray users = found.get(0).getJSONArray("userList");
        assertEquals(2, users.length());
        assertEquals("f12anna", users.getJSONObject(0).getString("userName"));
        assertEquals("{\"n\":\"Anna\"}", users.getJSONObject(0).getString("userNickName"));
        assertEquals("f12annie", users.getJSONObject(1).getString("userName"));
        assertEquals(0, found.get(1).getInt("result"));
        assertEquals(0, found.get(1).getJSONArray("userList").length());
    }

    @Test
    public void stopRecordSendsTheVoiceMessage() throws Exception {
        MyTalking.login("r13a", "", "130");
        MyTalking.startRecord(USER, "r13b", 2);
        // Moving the clock 1500 ms passes GotyeAPI's 1000 ms minimum, and voiceTime reports that
        // length.
        idle(1500);
        MyTalking.stopRecord();
        assertEquals(Arrays.asList("0"), lua(2));
        // Music is closed for the recording and opened again before the SendAudio and SendMessage
        // notices.
        assertEquals(Arrays.asList(MyTalking.MainCommond_CloseMusic, MyTalking.MainCommond_OpenMusic,
                MyTalking.MainCommond_SendAudio, MyTalking.MainCommond_SendMessage), commands());
        JSONObject voice = notices(MyTalking.MainCommond_SendAudio).get(0).getJSONObject("message");
        assertEquals(1500, voice.getInt("voiceTime"));
        assertEquals(0, notices(MyTalking.MainCommond_SendMessage).get(0).getInt("result"));
    }

    @Test
    public void anEmptyReceiverOrAShortRecordingSendsNothing() throws Exception {
        MyTalking.login("r13c", "", "131");
        // The empty receiver is answered with 1, unlike the 0 of a started recording. stopRecord
        // with no time passed falls below GotyeAPI's 1000 ms minimum, so no audio goes out, only
        // the two music notices appear, and a toast is shown.
        MyTalking.startRecord(USER, "", 2);
        MyTalking.startRecord(USER, "r13d", 3);
        MyTalking.stopRecord();
        assertEquals(Arrays.asList("1"), lua(2));
        assertEquals(Arrays.asList(MyTalking.MainCommond_CloseMusic, MyTalking.MainCommond_OpenMusic), commands());
        assertEquals("时间太短...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startPlayDownloadsAVoiceThenPlaysIt() throws Exception {
        MyTalking.login("p14a", "", "140");
        MyTalking.startRecord(USER, "p14b", 2);
        idle(1500);
        MyTalking.stopRecord();
        MyTalking.login("p14b", "", "140");
        MyTalking.getMessageList(USER, "p14a", true, 3);
        String id = new JSONArray(lua(3).get(0)).getJSONObject(0).getString("messageID");
        ShadowLog.clear();
        // p14b's copy of the voice points into p14b's own folder, where no file exists yet, so
        // this call reports 1 and downloads the voice; the next call plays it.
        MyTalking.startPlay(id, 4);
        MyTalking.startPlay(id, 5);
        // The 1500 ms idle lets the first playback end by itself, and the third play is stopped at
        // once, giving two pairs of CloseMusic and OpenMusic.
        idle(1500);
        MyTalking.startPlay(id, 6);
        MyTalking.stopPlay();
        assertEquals(Arrays.asList("1"), lua(4));
        assertEquals(0, notices(MyTalking.MainCommond_DownloadAudio).get(0).getInt("result"));
        assertEquals(Arrays.asList("0"), lua(5));
        assertEquals(Arrays.asList(MyTalking.MainCommond_DownloadAudio, MyTalking.MainCommond_CloseMusic,
                MyTalking.MainCommond_OpenMusic, MyTalking.MainCommond_CloseMusic, MyTalking.MainCommond_OpenMusic), commands());
    }

    @Test
    public void eachMessageAsksForTheSendersDetails() throws Exception {
        MyTalking.login("d15a", "", "150");
        MyTalking.setNickName("{\"n\":\"D\"}");
        // The send is expected to yield a UserInfo notice with d15a and the nickname set just
        // before.
        MyTalking.sendMessage(USER, "d15b", "hi");
        JSONObject details = notices(MyTalking.MainCommond_UserInfo).get(0);
        assertEquals("d15a", details.getString("userName"));
        assertEquals("{\"n\":\"D\"}", details.getString("userNickName"));
    }

    @Test
    public void androidLogWritesToTheAndroidLog() {
        MyTalking.androidLog("from lua");
        assertEquals("from lua", ShadowLog.getLogsForTag("MyTalking").get(0).msg);
    }
}
