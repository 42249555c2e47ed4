/* Part of the in-memory replacement for the Gotye IM SDK (see GotyeAPI): a user or a group to chat with. */
package com.gotye.api;

import java.util.Objects;

public class GotyeChatTarget {
    private final GotyeChatTargetType type;
    private final String name;
    private final long id;

    GotyeChatTarget(GotyeChatTargetType type, String name, long id) {
        this.type = type;
        this.name = name;
        this.id = id;
    }

    public GotyeChatTargetType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    // Callers build a new target for each call, so targets are equal by kind, user name and group id.
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof GotyeChatTarget)) {
            return false;
        }
        GotyeChatTarget target = (GotyeChatTarget) other;
        return type == target.type && Objects.equals(name, target.name) && id == target.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, id);
    }
}
