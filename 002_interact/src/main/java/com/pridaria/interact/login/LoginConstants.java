/*
 * Session attribute keys, plus the role name that grants admin access, shared by the login servlet
 * and LoginUtils.
 */
package com.pridaria.interact.login;

/**
 * Constants interface leveraged to contain constants for The Login service
 *
 */
public interface LoginConstants {
	public static final String M_USER_TOKEN = "m_user_token";
    public static final String M_USER_NAME = "m_user_name";
    public static final String COUNT_VISIT = "count_visit";
    public static final String ERROR = "error";
    /**
     * Compared case-insensitively against role names by LoginUtils.checkRole.
     */
    public static final String INTERACT_ROLE = "interact_admin";
    public static final String VISITED_FIRST = "visited_first";
    public static final String USER_ID = "UserId";
}
