/*
 * Immutable pair of a login name and a display name, fixed at construction; nothing here rejects
 * null.
 */
package cn.syvatec.catalina.model;

public class User {
    private final String loginName;
    private final String userName;

    public User(String loginName, String userName) {
        this.loginName = loginName;
        this.userName = userName;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getUserName() {
        return userName;
    }
}
