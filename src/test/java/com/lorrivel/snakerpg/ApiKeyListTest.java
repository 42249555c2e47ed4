/*
 * Checks that the ApiKeyList singleton gives an empty key and the develop channel for an empty
 * name and for this app's own package name, and that a push channel id set on it reads back
 * unchanged.
 */
package com.lorrivel.snakerpg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ApiKeyListTest {
    @Test
    public void unknownPackagesGetNoKeyAndTheDevelopChannel() {
        ApiKeyList keys = ApiKeyList.getInstance();
        assertEquals("", keys.getApiKeyByPackageName(""));
        assertEquals("", keys.getApiKeyByPackageName("com.lorrivel.snakerpg"));
        assertEquals("develop", keys.getChannelByPackageName(""));
        assertEquals("develop", keys.getChannelByPackageName("com.lorrivel.snakerpg"));
        keys.setPushChannelId("push-1");
        assertEquals("push-1", keys.getPushChannelId());
    }
}
