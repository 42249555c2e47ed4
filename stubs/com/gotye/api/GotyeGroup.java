/* Part of the in-memory replacement for the Gotye IM SDK (see GotyeAPI): a group, known by its id. */
package com.gotye.api;

public class GotyeGroup extends GotyeChatTarget {
    public GotyeGroup(long id) {
        super(GotyeChatTargetType.GotyeChatTargetTypeGroup, "", id);
    }
}
