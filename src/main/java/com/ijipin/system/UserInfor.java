/*
 * Holds the YGID and PFLJ given at construction and never changes them; both fields serialize as
 * they stand.
 */
package com.ijipin.system;

import java.io.Serializable;

/**
 * The signed-in user, kept in the session as "UserInfor".
 */
public class UserInfor implements Serializable {

    private int YGID;
    private String PFLJ;

    public UserInfor(int YGID, String PFLJ) {
        this.YGID = YGID;
        this.PFLJ = PFLJ;
    }

    public int getYGID() { return YGID; }

    // The path of the user's skin
    public String getPFLJ() { return PFLJ; }
}
