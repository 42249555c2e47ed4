/*
 * In-memory replacement for the Gotye IM SDK and its chat server, which can't be had here. The
 * "server" (each user's info, each group's members, the messages that wait for a user) and this
 * device's sessions live inside this process; each request calls its listeners back at once.
 * Microphone and speaker are devices and are not rebuilt: a recording is an empty placeholder
 * file, and playback lasts the message's length on the main Looper.
 */
package com.gotye.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class GotyeAPI {
    /** The code of a request that is refused (offline, no such file, a login without a name). */
    private static final int FAILED = 1;
    /** The code of a message sent to a group that the sender is not in. */
    private static final int NOT_IN_GROUP = 804;

    private static class Session {
        final List<GotyeMessage> messages = new ArrayList<>();
        int unread;
        boolean active;
    }

    private static GotyeAPI sInstance;

    private final List<GotyeDelegate> listeners = new CopyOnWriteArrayList<>();
    // The server: user name to info, group id to members, user name to messages not yet received.
    private final Map<String, String> infos = new TreeMap<>();
    private final Map<Long, Set<String>> groups = new TreeMap<>();
    private final Map<String, List<GotyeMessage>> waiting = new HashMap<>();
    // This device: for each user who logged in on it, the sessions by target.
    private final Map<String, Map<GotyeChatTarget, Session>> sessions = new HashMap<>();
    private Context context;
    private String loginName = "";
    private boolean online;
    private long lastMessageId;
    private GotyeChatTarget talkTarget;
    private long talkStart;
    private Handler playHandler;
    private Runnable playEnd;

    public static synchronized GotyeAPI getInstance() {
        if (sInstance == null) {
            sInstance = new GotyeAPI();
        }
        return sInstance;
    }

    /**
     * appKey is ignored here and init only keeps the context, whereas the real SDK uses the key to
     * identify the app to Gotye's server.
     */
    public synchronized void init(Context context, String appKey) {
        this.context = context;
    }

    public void addListener(GotyeDelegate listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(GotyeDelegate listener) {
        listeners.remove(listener);
    }

    private void each(Consumer<GotyeDelegate> callback) {
        for (GotyeDelegate listener : listeners) {
            callback.accept(listener);
        }
    }

    private GotyeUser user(String name) {
        GotyeUser user = new GotyeUser(name);
        user.setInfo(infos.getOrDefault(name, ""));
        return user;
    }

    public synchronized void login(String name, String password) {
        if (name == null || name.isEmpty()) {
            each(l -> l.onLogin(FAILED, new GotyeUser(name)));
            return;
        }
        infos.putIfAbsent(name, "");
        loginName = name;
        online = true;
        each(l -> l.onLogin(0, user(name)));
    }

    public synchronized void logout() {
        online = false;
        each(l -> l.onLogout(0));
    }

    public synchronized int isOnline() {
        return online ? 1 : 0;
    }

    /** A copy of the login user's record: setInfo on it changes nothing until reqModifyUserInfo. */
    public synchronized GotyeUser getLoginUser() {
        return user(loginName);
    }

    public synchronized void reqModifyUserInfo(GotyeUser user, String imagePath) {
        if (!online) {
            each(l -> l.onModifyUserInfo(FAILED, user));
            return;
        }
        infos.put(loginName, user.getInfo());
        each(l -> l.onModifyUserInfo(0, user(loginName)));
    }

    public synchronized GotyeUser getUserDetail(GotyeChatTarget target, boolean forceRequest) {
        GotyeUser user = user(target.getName());
        if (forceRequest) {
            each(l -> l.onGetUserDetail(0, user));
        }
        return user;
    }

    /**
     * Only name is used, as a substring of every known user name, and all matches come back in one
     * call; this stub ignores nickName and gender, which the real SDK also searches by.
     */
    public synchronized void reqSearchUserList(int pageIndex, String name, String nickName, GotyeUserGender gender) {
        List<GotyeUser> found = new ArrayList<>();
        for (String userName : infos.keySet()) {
            if (userName.contains(name)) {
                found.add(user(userName));
            }
        }
        each(l -> l.onSearchUserList(0, pageIndex, found, new ArrayList<>()));
    }

    public synchronized void reqGroupList() {
        List<GotyeGroup> mine = new ArrayList<>();
        for (Map.Entry<Long, Set<String>> group : groups.entrySet()) {
            if (group.getValue().contains(loginName)) {
                mine.add(new GotyeGroup(group.getKey()));
            }
        }
        each(l -> l.onGetGroupList(0, mine));
    }

    public synchronized void joinGroup(GotyeGroup group) {
        groups.computeIfAbsent(group.getId(), id -> new TreeSet<>()).add(loginName);
        each(l -> l.onJoinGroup(0, group));
    }

    public synchronized void leaveGroup(GotyeGroup group) {
        Set<String> members = groups.get(group.getId());
        if (members != null) {
            members.remove(loginName);
        }
    }

    private Map<GotyeChatTarget, Session> mySessions() {
        return sessions.computeIfAbsent(loginName, name -> new LinkedHashMap<>());
    }

    private Session session(GotyeChatTarget target) {
        return mySessions().computeIfAbsent(target, t -> new Session());
    }

    /** The session with target, or an empty one that is not kept. */
    private Session find(GotyeChatTarget target) {
        Session session = mySessions().get(target);
        return session == null ? new Session() : session;
    }

    private File folder(String userName) {
        return new File(context.getFilesDir(), userName);
    }

    public synchronized void sendMessage(GotyeMessage message) {
        message.id = ++lastMessageId;
        GotyeChatTarget receiver = message.getReceiver();
        session(receiver).messages.add(message);
        if (receiver.getType() == GotyeChatTargetType.GotyeChatTargetTypeGroup) {
            Set<String> members = groups.get(receiver.getId());
            if (members == null || !members.contains(loginName)) {
                each(l -> l.onSendMessage(NOT_IN_GROUP, message));
                return;
            }
            for (String member : members) {
                if (!member.equals(loginName)) {
                    deliver(member, message);
                }
            }
        } else {
            deliver(receiver.getName(), message);
        }
        each(l -> l.onSendMessage(0, message));
    }

    /** Keeps a copy for userName; a voice copy points at a file in that user's own folder. */
    private void deliver(String userName, GotyeMessage message) {
        GotyeMessage.Media media = message.getMedia();
        if (media != null) {
            String path = new File(folder(userName), new File(media.getPath()).getName()).getPath();
            media = new GotyeMessage.Media(path, media.getDuration(), media.source);
        }
        GotyeMessage copy = new GotyeMessage(message.getType(), message.getSender(), message.getReceiver(), message.getText(), media);
        copy.id = message.id;
        waiting.computeIfAbsent(userName, name -> new ArrayList<>()).add(copy);
    }

    public synchronized void beginReceiveOfflineMessage() {
        List<GotyeMessage> messages = waiting.remove(loginName);
        if (messages == null) {
            return;
        }
        for (GotyeMessage message : messages) {
            boolean toGroup = message.getReceiver().getType() == GotyeChatTargetType.GotyeChatTargetTypeGroup;
            Session session = session(toGroup ? message.getReceiver() : message.getSender());
            session.messages.add(message);
            if (!session.active) {
                session.unread++;
            }
            each(l -> l.onReceiveMessage(message));
        }
    }

    public synchronized List<GotyeChatTarget> getSessionList() {
        return new ArrayList<>(mySessions().keySet());
    }

    public synchronized List<GotyeMessage> getMessageList(GotyeChatTarget target, boolean more) {
        return new ArrayList<>(find(target).messages);
    }

    public synchronized int getUnreadMessageCount(GotyeChatTarget target) {
        return find(target).unread;
    }

    public synchronized void activeSession(GotyeChatTarget target) {
        Session session = session(target);
        session.active = true;
        session.unread = 0;
    }

    public synchronized void deactiveSession(GotyeChatTarget target) {
        find(target).active = false;
    }

    public synchronized void deleteSession(GotyeChatTarget target, boolean alsoRemoveMessages) {
        mySessions().remove(target);
    }

    public synchronized int startTalk(GotyeChatTarget target, WhineMode mode, boolean realtime, int maxDuration) {
        if (!online || talkTarget != null) {
            return FAILED;
        }
        talkTarget = target;
        talkStart = SystemClock.uptimeMillis();
        each(l -> l.onStartTalk(0, false, 0, target));
        return 0;
    }

    public synchronized void stopTalk() {
        if (talkTarget == null) {
            return;
        }
        GotyeChatTarget target = talkTarget;
        talkTarget = null;
        long duration = SystemClock.uptimeMillis() - talkStart;
        GotyeMessage message = null;
        if (duration >= 1000) {
            try {
                File folder = folder(loginName);
                folder.mkdirs();
                String path = File.createTempFile("voice", ".amr", folder).getPath();
                GotyeMessage.Media media = new GotyeMessage.Media(path, (int) duration, path);
                message = new GotyeMessage(GotyeMessage.GotyeMessageType.GotyeMessageTypeAudio, user(loginName), target, "", media);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        GotyeMessage recorded = message;
        each(l -> l.onStopTalk(recorded == null ? FAILED : 0, recorded, false));
    }

    public synchronized void downloadMediaInMessage(GotyeMessage message) {
        GotyeMessage.Media media = message.getMedia();
        int code = 0;
        try {
            File file = new File(media.getPath());
            file.getParentFile().mkdirs();
            Files.copy(new File(media.source).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            code = FAILED;
        }
        int result = code;
        each(l -> l.onDownloadMediaInMessage(result, message));
    }

    public synchronized void playMessage(GotyeMessage message) {
        if (message.getMedia() == null || !new File(message.getMedia().getPath()).isFile()) {
            each(l -> l.onPlayStart(FAILED, message));
            return;
        }
        stopPlay();
        playHandler = new Handler(Looper.getMainLooper());
        playEnd = this::stopPlay;
        each(l -> l.onPlayStart(0, message));
        playHandler.postDelayed(playEnd, message.getMedia().getDuration());
    }

    public synchronized void stopPlay() {
        if (playEnd == null) {
            return;
        }
        playHandler.removeCallbacks(playEnd);
        playEnd = null;
        each(l -> l.onPlayStop(0));
    }
}
