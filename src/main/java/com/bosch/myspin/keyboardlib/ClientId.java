package com.bosch.myspin.keyboardlib;

import android.text.TextUtils;

/**
 * Unique identifier of a client app, made of the package name and the app pid. The pid can be zero, in which case
 * the id has no pid.
 */
public class ClientId {
    private final String id;
    private final PackageName packageName;
    private final int pid;

    public ClientId(String id, int pid) {
        if (TextUtils.isEmpty(id)) {
            throw new IllegalArgumentException("client id must not be empty");
        }
        if (pid < 0) {
            throw new IllegalArgumentException("pid must be >= 0");
        }

        // Reuses PackageName's checks, so an id containing ':' is rejected.
        this.packageName = new PackageName(id);
        this.pid = pid;
        // For example, package "a.b" with pid 1234 gives "a.b:1234". Equality uses this string, so
        // the same package with different pids gives different ids.
        this.id = id + ":" + pid;
    }

    public PackageName getPackageName() {
        return packageName;
    }

    public String getId() {
        return id;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof ClientId && id.equals(((ClientId) object).getId());
    }

    @Override
    public String toString() {
        return "ClientId: {" + id + "}";
    }

    public boolean hasPid() {
        // A pid of 0 is accepted but means no pid.
        return pid > 0;
    }
}
