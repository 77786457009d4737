/*
 * Stand-in for the host platform: the current user, given by the system property kd.user.id (default 1).
 */
package kd.bos.servicehelper.user;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return Long.getLong("kd.user.id", 1L);
    }
}
