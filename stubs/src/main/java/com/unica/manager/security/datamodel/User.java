// Stand-in for the platform's user record (not in this tree): one entry of the users file.
package com.unica.manager.security.datamodel;

import java.io.Serializable;

public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Active account; 2 is locked after too many failures, 3 is expired. */
    public static final int STATUS_ACTIVE = 1;

    private final Long id;
    private final String name;
    private final String firstName;
    private final String lastName;
    private final int status;
    private final int failedTries;

    public User(Long id, String name, String firstName, String lastName, int status, int failedTries) {
        this.id = id;
        this.name = name;
        this.firstName = firstName;
        this.lastName = lastName;
        this.status = status;
        this.failedTries = failedTries;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public int getStatus() {
        return status;
    }

    public int getFailedTries() {
        return failedTries;
    }

    @Override
    public String toString() {
        return name + "(" + id + ")";
    }
}
