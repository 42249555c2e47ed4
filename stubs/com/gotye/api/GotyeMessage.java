/* Part of the in-memory replacement for the Gotye IM SDK (see GotyeAPI): a text or voice message. */
package com.gotye.api;

public class GotyeMessage {
    public enum GotyeMessageType {
        GotyeMessageTypeText, GotyeMessageTypeAudio
    }

    /** A voice recording: its file on this device, its length in ms, and the sender's file it is downloaded from. */
    public static class Media {
        private final String path;
        private final int duration;
        final String source;

        Media(String path, int duration, String source) {
            this.path = path;
            this.duration = duration;
            this.source = source;
        }

        public String getPath() {
            return path;
        }

        public int getDuration() {
            return duration;
        }
    }

    long id;
    private final GotyeMessageType type;
    private final GotyeUser sender;
    private final GotyeChatTarget receiver;
    private final String text;
    private final Media media;

    GotyeMessage(GotyeMessageType type, GotyeUser sender, GotyeChatTarget receiver, String text, Media media) {
        this.type = type;
        this.sender = sender;
        this.receiver = receiver;
        this.text = text;
        this.media = media;
    }

    public static GotyeMessage createTextMessage(GotyeChatTarget receiver, String text) {
        return new GotyeMessage(GotyeMessageType.GotyeMessageTypeText, GotyeAPI.getInstance().getLoginUser(), receiver, text, null);
    }

    public long getId() {
        return id;
    }

    public GotyeMessageType getType() {
        return type;
    }

    public GotyeUser getSender() {
        return sender;
    }

    public GotyeChatTarget getReceiver() {
        return receiver;
    }

    public String getText() {
        return text;
    }

    public Media getMedia() {
        return media;
    }
}
