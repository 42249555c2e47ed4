/* Part of the in-memory replacement for the Gotye IM SDK (see GotyeAPI): the voice filter of a recording. */
package com.gotye.api;

public enum WhineMode {
    DEFAULT
}
