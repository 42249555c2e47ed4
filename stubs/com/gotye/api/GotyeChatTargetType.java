/* Part of the in-memory replacement for the Gotye IM SDK (see GotyeAPI): a chat target's kind. */
package com.gotye.api;

public enum GotyeChatTargetType {
    GotyeChatTargetTypeUser, GotyeChatTargetTypeGroup
}
