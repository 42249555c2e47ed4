/* Part of the in-memory replacement for the Gotye IM SDK (see GotyeAPI): the gender filter of a user search. */
package com.gotye.api;

public enum GotyeUserGender {
    SEX_IGNORE
}
