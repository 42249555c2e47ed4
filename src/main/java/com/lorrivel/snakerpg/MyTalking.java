/*
 * Bridges Lua code running in Cocos2d-x to the Gotye chat SDK for text messages, voice messages,
 * sessions, groups and nicknames. The static entry points check the shared instance and its
 * Activity, then run the SDK call on the UI thread. One-shot results go back through onCallBack to
 * a Lua function id, which is released after one call. SDK events arrive on the listener, which
 * wraps them as JSON with a "mainCommond" field and sends them through onNoticeCallBack to the
 * function id stored by initSDK. Setup needs getInstance, then init(activity), then initSDK, then
 * login.
 */
package com.lorrivel.snakerpg;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeChatTarget;
import com.gotye.api.GotyeChatTargetType;
import com.gotye.api.GotyeDelegate;
import com.gotye.api.GotyeGroup;
import com.gotye.api.GotyeMessage;
import com.gotye.api.GotyeUser;
import com.gotye.api.GotyeUserGender;
import com.gotye.api.WhineMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTalking {
    private static final String TAG = "MyTalking";
    /**
     * Created by getInstance and cleared by destroy; while it is null or has no Activity, every
     * static entry point returns without effect.
     */
    public static MyTalking mInstance = null;
    /**
     * getTarget accepts only these two type codes; any other value yields a null target, and the
     * calling method then does nothing or reports failure.
     */
    public static int MyTalking_Type_User = 0;
    public static int MyTalking_Type_Group = 1;

    /**
     * These strings go into the "mainCommond" field of notice JSON so the Lua side can tell the
     * events apart.
     */
    public static String MainCommond_SendMessage = "MainCommond_SendMessage";   //发送消息
    public static String MainCommond_ReciveMessage = "MainCommond_ReciveMessage";   //收到消息
    public static String MainCommond_SendAudio = "MainCommond_SendAudio";   //发送录音消息
    public static String MainCommond_FindUser = "MainCommond_FindUser";   //查找用户
    public static String MainCommond_CloseMusic = "MainCommond_CloseMusic";   //关闭音乐
    public static String MainCommond_OpenMusic = "MainCommond_OpenMusic";   //打开音乐
    public static String MainCommond_DownloadAudio = "MainCommond_DownloadAudio";   //下载录音消息

    public static String MainCommond_UserInfo = "MainCommond_UserInfo";   //用户的nickName消息
    private Activity mActivity = null;
    /**
     * Set by login and compared in onGetGroupList, which joins this group when the server's group
     * list lacks it.
     */
    private long mGroupID = 0;
    /**
     * Stored by initSDK and reused by onNoticeCallBack for every listener event; unlike the
     * per-call ids, it is never released.
     */
    private int mLuaFunctionId = 0;
    /**
     * The wanted nickname; login, setNickName and onModifyUserInfo keep pushing it to the server
     * until the login user's info equals it.
     */
    private String mNickName = "";
    /**
     * Filled by startTalkTo and getMessageList, cleared by stopTalkTo, and searched by id in
     * startPlay.
     */
    private List<GotyeMessage> mMessagelist = null;

    public void init(Activity activity)  {
        mActivity = activity;
    }
    /**
     * Unregisters the listener before clearing mInstance, so later SDK events no longer reach this
     * object and all static calls become no-ops.
     */
    public void destroy()  {
        GotyeAPI.getInstance().removeListener(mInstance.listener);
        mInstance = null;
        mActivity = null;
    }

    /**
     * Keeps luaFunID as the notice callback before posting SDK init; the listener is added in the
     * same UI-thread task, right after init.
     */
    public static void initSDK(final String appkey,int luaFunID)  {
        if(mInstance == null || mInstance.mActivity == null ) {
            return;
        }
        mInstance.mLuaFunctionId = luaFunID;

        mInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                GotyeAPI.getInstance().init(mInstance.mActivity, appkey);
                GotyeAPI.getInstance().addListener(mInstance.listener);

            }
        });
    }
    public static MyTalking getInstance()  {
        if (mInstance == null) {
            mInstance = new MyTalking();
        }
        return mInstance;
    }

    /**
     * A non-numeric id makes getTarget return null, so the join is silently skipped; results
     * arrive through the listener's onJoinGroup.
     */
    public static void joinGroup(final String strgroupID) {
        if(mInstance == null || mInstance.mActivity == null ) {
            return;
        }
        mInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {

                GotyeChatTarget target = getTarget(MyTalking_Type_Group,strgroupID);
                if( target ==null ){
                    return;
                }

                GotyeAPI.getInstance().joinGroup((GotyeGroup)target);
            }
        });
    }
    public static void leaveGroup(final String strgroupID)  {
        if(mInstance == null || mInstance.mActivity == null ) {
            return;
        }
        mInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                GotyeChatTarget target = getTarget(MyTalking_Type_Group,strgroupID);
                if( target ==null ){
                    return;
                }

                GotyeAPI.getInstance().leaveGroup((GotyeGroup)target);
            }
        });
    }
    /**
     * Returns without sending when the receiver or the text is empty; the send result comes back
     * later through onSendMessage.
     */
    public static void sendMessage(final int type,final String strreceiver, final String strText)  {
        if(mInstance == null || mInstance.mActivity == null ) {
            return;
        }
        if( strreceiver.equals("") || strText.equals("")){
            return;
        }

        mInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                GotyeChatTarget target = getTarget(type,strreceiver);
                if( target ==null ){
                    return;
                }

                GotyeMessage message = GotyeMessage.createTextMessage(target, strText);

                GotyeAPI.getInstance().sendMessage(message);
            }
        });
    }

    /**
     * Activates the session and caches its local history in mMessagelist, which startPlay needs to
     * locate voice messages.
     */
    public static void startTalkTo(final int type,final String strreceiver) {
        if(mInstance == null || mInstance.mActivity == null ) {
            return;
        }
        mInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                GotyeChatTarget target = getTarget(type,strreceiver);
                if( target ==null ){
                    return;
                }
                GotyeAPI.getInstance().activeSession(target);
                //获取本地聊天记录
                mInstance.mMessagelist = GotyeAPI.getInstance().getMessageList(target, true);
            }
        });

    }
    /**
     * Clears the cache after deactivating, so startPlay reports 0 until another history load.
     */
    public static void stopTalkTo(final int type,final String strreceiver) {
        if(mInstance == null || mInstance.mActivity == null ) {
            return;
        }
        mInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                GotyeChatTarget target = getTarget(type,strreceiver);
                if( target ==null ){
                    return;
                }
                GotyeAPI.getInstance().deactiveSession(target);
                mInstance.mMessagelist = null;
            }
        });
    }

    /**
     * Group sessions are skipped, so the array holds only user sessions, each with name, nickname
     * JSON and unread count; for example, a single user with two unread messages gives one object
     * with unReadCount 2.
     */
    public static void getSessionList(final int luaFunctionId) {
        if(mInstance == null || mInstance.mActivity == null ) {
            return;
        }
        mInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                List<GotyeChatTarget> list = GotyeAPI.getInstance().getSessionList();
                if (list == null) {
                    list = new ArrayList<GotyeChatTarget>();
                }
                JSONArray arrayList = new JSONArray();
                try {
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getType() == GotyeChatTargetType.GotyeChatTargetTypeGroup) {
                            continue;
                        }
                        JSONObject one = new JSONObject();
                        one.put("targetName", list.get(i).getName());
                        // Fetches user details for each session; getNickName replaces any info
                        // that is not JSON with "{}".
                        one.put("targetNickName", getNickName(GotyeAPI.getInstance().getUserDetail(list.get(i), true).getInfo()));
                        one.put("unReadCount", GotyeAPI.getInstance().getUnreadMessageCount(list.get(i)));//未读消息数
                        arrayList.put(one);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                onCallBack(luaFunctionId,arrayList.toString());
            }
        });
    }
    /**
     * Reports "0" when the target cannot be built, such as a group name that is not a number, so
     * Lua always receives a numeric string.
     */
    public static void getUnreadMessageCount(final int type, final String targetName, final int luaFunctionId) {
        if(mInstance == null || mInstance.mActivity == null ) {
            return;
        }
        mInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                GotyeChatTarget target = getTarget(type,targetName);
                if (target == null) {
                    onCallBack(luaFunctionId,"0");
                    return;
                }
                int icount = GotyeAPI.getInstance().getUnreadMessageCount(target);
                onCallBack(luaFunctionId,Integer.toString(icount));
            }
        });
    }
    /**
     * Stores the group id and nickname before the asynchronous login, because onLogin and
     * onGetGroupList read them when the server answers.
     */
    public static void login(final String userName,final String nickName,String groupID)  {
        if(mInstance == null || mInstance.mActivity == null ) {
            return;
        }

        // Runs on the caller's thread; a groupID that is not a number throws NumberFormatException
        // before anything is stored.
        long lGroupID = Long.parseLong(groupID);
        mInstance.mGroupID = lGroupID;
        mInstance.mNickName = nickName;
        mInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                GotyeAPI.getInstance().login(userName, null);
            }
        });
    }
    public static void logout()  {
        if(mInstance == null || mInstance.mActivity == null ) {
            return;
        }
        mInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                GotyeAPI.getInstance().logout();
            }
        });
    }
    public static void androidLog(final String log)  {
        if(mInstance == null || mInstance.mActivity == null ) {
            return;
        }
        mInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d(TAG, log);
            }
        });
    }
    /**
     * Searches by name with gender ignored; the matches come back through onSearchUserList, not
     * through a return value.
     */
    public static void findUser(final String strName)  {
        if(mInstance == null || mInstance.mActivity == null ) {
            return;
        }
        mInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                GotyeAPI.getInstance().reqSearchUserList(0,strName,"", GotyeUserGender.SEX_IGNORE);
            }
        });
    }
    /**
     * Reports 0 when the message was played, not found or nothing is cached, and 1 when a download
     * had to start; for "42" with a missing file, it downloads and reports 1.
     */
    public static void startPlay(final String messageID,final int luaFunctionId)  {
        if(mInstance == null || mInstance.mActivity == null ) {
            return;
        }
        mInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                int isDownLoad = 0;
                // Without a history loaded by startTalkTo or getMessageList there is nothing to
                // search.
                if(mInstance.mMessagelist == null){
                    onCallBack(luaFunctionId,String.valueOf(isDownLoad));
                    return;
                }

                long messageId = Long.parseLong(messageID);
                for (int i = 0; i < mInstance.mMessagelist.size(); i++)
                {

                    GotyeMessage message = mInstance.mMessagelist.get(i);
                    if( messageId != message.getId() ){
                        continue;
                    }
                    String path = message.getMedia().getPath();
                    File file = new File(path);
                    // Plays only when the media path already points to a regular file; otherwise
                    // it asks the SDK to download, and onDownloadMediaInMessage reports the
                    // result.
                    if (file.exists() && file.isFile()){ //文件不存在，就需要先下载
                        GotyeAPI.getInstance().playMessage(message);
                    }
                    else{
                        isDownLoad = 1;
                        //下载录音
                        GotyeAPI.getInstance().downloadMediaInMessage(message);
                    }
                    // Stops at the first message with a matching id, so each call acts on one
                    // message at most.
                    break;
                }
                onCallBack(luaFunctionId,String.valueOf(isDownLoad));
            }
        });
    }
    /**
     * An empty receiver or an unbuildable target reports "1" right away; otherwise Lua receives
     * startTalk's return code.
     */
    public static void startRecord(final int type,final String strreceiver, final int luaFunctionId)  {
        if(mInstance == null || mInstance.mActivity == null ) {
            return;
        }
        if (strreceiver.equals("")) {
            onCallBack(luaFunctionId,"1");
            return;
        }
        mInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                GotyeChatTarget target = getTarget(type,strreceiver);
                if( target ==null ){
                    onCallBack(luaFunctionId,"1");
                    return;
                }
                int iret = GotyeAPI.getInstance().startTalk(target, WhineMode.DEFAULT,false,10000);
                onCallBack(luaFunctionId,String.valueOf(iret));
            }
        });
    }
    /**
     * The recorded message and the result code arrive later in onStopTalk, which also does the
     * sending.
     */
    public static void stopRecord()  {
        if(mInstance == null || mInstance.mActivity == null ) {
            return;
        }
        mInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                GotyeAPI.getInstance().stopTalk();
            }
        });
    }
    public static void stopPlay()  {
        if(mInstance == null || mInstance.mActivity == null ) {
            return;
        }
        mInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                GotyeAPI.getInstance().stopPlay();
            }
        });
    }

    /**
     * Stores the name at once so that a later login or retry uses it, but pushes it to the server
     * only when online and different from the current info.
     */
    public static void setNickName(String strNickName)  {
        if(mInstance == null || mInstance.mActivity == null ) {
            return;
        }
        mInstance.mNickName = strNickName;
        mInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (GotyeAPI.getInstance().isOnline() == 1)
                {
                    GotyeUser user = GotyeAPI.getInstance().getLoginUser();
                    if (user.getInfo().equals(mInstance.mNickName) == false)
                    {
                        user.setInfo(mInstance.mNickName);
                        GotyeAPI.getInstance().reqModifyUserInfo(user, null);
                    }
                }
            }
        });
    }

    public static void getMessageList(final int type, final String strreceiver,final boolean bBidirection,final int luaFunctionId)  {
        if(mInstance == null || mInstance.mActivity == null ) {
            return;
        }
        mInstance.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                GotyeChatTarget target = getTarget(type,strreceiver);
                // When the target cannot be built, the history cached by an earlier call is used
                // instead, so the result may belong to a different chat.
                if( target !=null ){
                    mInstance.mMessagelist = GotyeAPI.getInstance().getMessageList(target,bBidirection);
                }

                List<GotyeMessage> messagelist = mInstance.mMessagelist;
                if (messagelist == null) {
                    messagelist = new ArrayList<GotyeMessage>();
                }
                JSONArray arrayList = new JSONArray();
                for (int i = 0; i < messagelist.size(); i++)
                {
                    //获取聊天信息
                    JSONObject obj = getMessageObj(messagelist.get(i));
                    arrayList.put(obj);
                }
                onCallBack(luaFunctionId,arrayList.toString());
            }
        });
    }
    /**
     * Builds the JSON shape used for every message sent to Lua; a JSONException keeps the fields
     * already put in.
     */
    private  static JSONObject  getMessageObj(GotyeMessage one){
        JSONObject one_chat = new JSONObject();
        try {
            one_chat.put("messageID", one.getId());
            one_chat.put("messageType", one.getType());
            one_chat.put("sendUserName", one.getSender().getName());
            one_chat.put("sendNickName", getNickName(GotyeAPI.getInstance().getUserDetail(one.getSender(), true).getInfo()));

            // User receivers are identified by name, group receivers by numeric id.
            if(one.getReceiver().getType() == GotyeChatTargetType.GotyeChatTargetTypeUser){
                one_chat.put("charType", "user");
                one_chat.put("receive", one.getReceiver().getName());
            } else{
                one_chat.put("charType", "group");
                one_chat.put("receive", one.getReceiver().getId());
            }
            // Only media messages carry voiceTime; text messages omit the key.
            if(one.getMedia() != null){
                one_chat.put("voiceTime", one.getMedia().getDuration());
            }
            one_chat.put("text", one.getText());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return one_chat;
    }

    //昵称须为合法的JSON字符串，否则返回"{}"
    private  static String  getNickName(String strNickName){
        // Parses the input only to check that it is valid; for example "abc" yields "{}" while
        // "{\"n\":1}" is returned unchanged.
        String re = "{}";
        try{
            new JSONObject(strNickName);
            re = strNickName;
        }catch(Exception e){
        }
        return re;
    }

    /**
     * Maps a type code and name to an SDK target; type 1 with "123" gives group 123, type 1 with
     * "abc" gives null, and an unknown type gives null.
     */
    private static GotyeChatTarget getTarget(int type, String targetName) {
        GotyeChatTarget target = null;
        if (type == MyTalking_Type_User) {
            target = new GotyeUser(targetName);
        }else if(type == MyTalking_Type_Group){
            Long groupID = 0L;
            try {
                groupID = Long.parseLong(targetName);
            } catch (Exception e) {
                return target;
            }
            target = new GotyeGroup(groupID);
        }
        return target;
    }

    /**
     * Runs the Lua function on the GL thread and then releases it, so each id passed to a one-shot
     * method can be answered only once.
     */
    private static void onCallBack(final int id, final String strParam){
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(id, strParam );
                Cocos2dxLuaJavaBridge.releaseLuaFunction(id);
            }
        });
    }
    /**
     * Does not release the stored function id, so the same Lua function receives every listener
     * event.
     */
    private void onNoticeCallBack(final String strParam){
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mInstance.mLuaFunctionId, strParam);
            }
        });
    }

    /**
     * SDK events come in here; most forward a JSON notice to Lua, and several reach back to the
     * SDK on the UI thread.
     */
    private GotyeDelegate listener =new GotyeDelegate(){
        @Override
        public void onJoinGroup(int code, GotyeGroup group) {
        }
        @Override
        public void onLogin(int code, GotyeUser user) {
            // Codes 0, 5 and 6 follow the success path; any other code falls through to a retry
            // below.
            switch (code) {
                case 0:
                case 5:
                case 6:
                {
                    if(mInstance == null || mInstance.mActivity == null ) {
                        return;
                    }
                    // Starts offline message delivery and requests the group list, which triggers
                    // onGetGroupList to rejoin the group from login.
                    mInstance.mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            GotyeAPI.getInstance().beginReceiveOfflineMessage();
                            GotyeAPI.getInstance().reqGroupList();

                            GotyeUser user = GotyeAPI.getInstance().getLoginUser();
                            String strNickName = user.getInfo();
                            //设置自己的NickName
                            if(strNickName.equals(mInstance.mNickName) == false) {
                                // Pushes the stored nickname after a 500 ms delay when the server
                                // info differs; onModifyUserInfo then retries until it matches.
                                final Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    public void run() {
                                        timer.cancel();
                                        if(mInstance == null || mInstance.mActivity == null ) {
                                            return;
                                        }
                                        GotyeUser currentUser = GotyeAPI.getInstance().getLoginUser();
                                        currentUser.setInfo(mInstance.mNickName);
                                        GotyeAPI.getInstance().reqModifyUserInfo(currentUser, null);
                                    }
                                }, 500);
                            }
                        }
                    });
                }
                    return;
                default:
                    break;
            }
            // Retries login with the same user name after 1000 ms, and keeps doing so on each
            // failed onLogin until success or destroy.
            final Timer timer = new Timer();
            final String userName = user.getName();
            timer.schedule(new TimerTask() {
                public void run() {
                    timer.cancel();
                    if(mInstance == null || mInstance.mActivity == null ) {
                        return;
                    }
                    GotyeAPI.getInstance().login(userName,null);
                }
            }, 1000);

        }
        @Override
        public void onLogout(int code) {
            switch (code) {

            }
        }
        @Override
        public void onSendMessage(int code, GotyeMessage message) {
            JSONObject lua_data = new  JSONObject();

            //发送结果为804时，删除该会话的本地记录
            if(code == 804){
                // Runs before the notice is built, so Lua still receives the 804 result along with
                // the message.
                GotyeAPI.getInstance().deleteSession(message.getReceiver(), true);
            }
            JSONObject obj = getMessageObj(message);
            try{
                lua_data.put("mainCommond",MainCommond_SendMessage);
                lua_data.put("result",code);
                lua_data.put("message",obj);
                onNoticeCallBack(lua_data.toString());
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        @Override
        public void onReceiveMessage(GotyeMessage message) {
            // Only text and audio messages are forwarded to Lua, always with result 0; other
            // message types are dropped.
            switch (message.getType()) {
                case GotyeMessageTypeText:
                case GotyeMessageTypeAudio:
                {
                    JSONObject lua_data = new  JSONObject();
                    JSONObject obj = getMessageObj(message);
                    try{
                        lua_data.put("mainCommond",MainCommond_ReciveMessage);
                        lua_data.put("result",0);
                        lua_data.put("message",obj);
                        onNoticeCallBack(lua_data.toString());
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }
                    return;
                default:
                    break;
            }
        }

        @Override
        public void onStartTalk(int result, boolean isFinish, int duration, GotyeChatTarget recorder) {
            // A successful start of recording asks Lua to mute music, and onStopTalk later asks to
            // turn it back on.
            if (result == 0)
            {
                JSONObject lua_data = new  JSONObject();
                try{
                    lua_data.put("mainCommond",MainCommond_CloseMusic);
                    onNoticeCallBack(lua_data.toString());
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
        }
        @Override
        public void onStopTalk(int code, final GotyeMessage recordedMessage, boolean canceled) {
            // Sends the music-on notice whatever the outcome, so music resumes even after a failed
            // recording.
            JSONObject lua_data = new  JSONObject();
            try{
                lua_data.put("mainCommond",MainCommond_OpenMusic);
                onNoticeCallBack(lua_data.toString());
            }catch(JSONException e){
                e.printStackTrace();
            }

            // Lua hears about the audio message with result 0 before it is sent; the real send
            // result arrives later through onSendMessage.
            if (code == 0 && recordedMessage != null) {
                Toast.makeText(MyTalking.this.mActivity, "正在发送语音...", Toast.LENGTH_SHORT).show(); //提示语:  上传语音中


                JSONObject lua_dataMessage = new  JSONObject();
                JSONObject obj = getMessageObj(recordedMessage);
                try{
                    lua_dataMessage.put("mainCommond",MainCommond_SendAudio);
                    lua_dataMessage.put("result",0);
                    lua_dataMessage.put("message",obj);
                    onNoticeCallBack(lua_dataMessage.toString());
                }catch(JSONException e){
                    e.printStackTrace();
                }

                // Checked after the notice but before sending, so after destroy the recording is
                // reported to Lua but never sent.
                if(mInstance == null || mInstance.mActivity == null ) {
                    return;
                }

                mInstance.mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        GotyeAPI.getInstance().sendMessage(recordedMessage);
                    }
                });
            }else {
                // Any nonzero code or missing message shows this short-recording toast.
                Toast.makeText(MyTalking.this.mActivity, "时间太短...", Toast.LENGTH_SHORT)
                        .show();
            }
        }

        @Override
        public void onDownloadMediaInMessage(int code, GotyeMessage message) {
            // Only the result code is forwarded, without the message, so Lua must call startPlay
            // again to play the downloaded file.
            JSONObject lua_data = new  JSONObject();
            try{
                lua_data.put("mainCommond",MainCommond_DownloadAudio);
                lua_data.put("result",code);
                onNoticeCallBack(lua_data.toString());
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        @Override
        public void onSearchUserList(int err, int requestID, List<GotyeUser> userList, List<GotyeUser> unfindedNameList) {
            JSONObject lua_data = new  JSONObject();
            try{
                JSONArray users = new JSONArray();
                // Each found user is reduced to name and nickname JSON, with "{}" for info that is
                // not valid JSON.
                for (GotyeUser user : userList) {
                    JSONObject one = new JSONObject();
                    one.put("userName", user.getName());
                    one.put("userNickName", getNickName(user.getInfo()));
                    users.put(one);
                }
                lua_data.put("mainCommond",MainCommond_FindUser);
                lua_data.put("result",err);
                lua_data.put("userList",users);
                onNoticeCallBack(lua_data.toString());
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        @Override
        public void onPlayStart(int code, GotyeMessage message) {
            // Playback start and stop mirror recording, muting and then restoring music through
            // Lua notices.
            if (code == 0){
                JSONObject lua_data = new  JSONObject();
                try{
                    lua_data.put("mainCommond",MainCommond_CloseMusic);
                    onNoticeCallBack(lua_data.toString());
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
        }
        @Override
        public void onPlayStop(int code) {
            if (code == 0){
                JSONObject lua_data = new  JSONObject();
                try{
                    lua_data.put("mainCommond",MainCommond_OpenMusic);
                    onNoticeCallBack(lua_data.toString());
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
        }
        @Override
        public void onGetProfile(int code, GotyeUser currentLoginUser) {

        }
        @Override
        public void onReconnecting(int code, GotyeUser user) {
        }

        @Override
        public void onSearchGroupList(int code, int requestID, List<GotyeGroup> groupList, List<GotyeGroup> unfindedIDList) {

        }
        @Override
        public void onGetUserDetail(int code, GotyeUser user) {
            // Failed lookups send nothing to Lua, so only successful detail fetches produce a
            // UserInfo notice.
            if (code == 0) {
                JSONObject lua_data = new  JSONObject();
                try{
                    lua_data.put("mainCommond",MainCommond_UserInfo);
                    lua_data.put("result",code);
                    lua_data.put("userName",user.getName());
                    lua_data.put("userNickName",getNickName(user.getInfo()));
                    onNoticeCallBack(lua_data.toString());
                }catch(JSONException e){
                    e.printStackTrace();
                }

            }
        }
        @Override
        public void onModifyUserInfo(int code, GotyeUser user) {
            // On failure or a mismatch with mNickName, it retries after 10 seconds; each retry
            // comes back here, so it repeats until the server info matches.
            GotyeUser currentUser = GotyeAPI.getInstance().getLoginUser();
            if(code != 0 || currentUser.getInfo().equals(mInstance.mNickName) == false)
            {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        timer.cancel();
                        if(mInstance == null || mInstance.mActivity == null ) {
                            return;
                        }
                        GotyeUser currentUser = GotyeAPI.getInstance().getLoginUser();
                        currentUser.setInfo(mInstance.mNickName);
                        GotyeAPI.getInstance().reqModifyUserInfo(currentUser, null);
                    }
                }, 10000);
            }
        }
        @Override
        public void onGetGroupList(int code, List<GotyeGroup> groupList) {
            // A null list counts as empty, which leads to a join attempt.
            if (groupList == null)
            {
                groupList = new ArrayList<GotyeGroup>();
            }

            // Finding the login group means it is already joined, so nothing more is done.
            for (int i = 0; i < groupList.size(); i++)
            {
                GotyeGroup gr = groupList.get(i);
                if(gr.getId() == mInstance.mGroupID){
                    return;
                }
            }

            // Joins the group id stored by login; the result comes back through onJoinGroup.
            mInstance.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    GotyeAPI.getInstance().joinGroup(new GotyeGroup(mInstance.mGroupID));
                }
            });

        }
    };
}
