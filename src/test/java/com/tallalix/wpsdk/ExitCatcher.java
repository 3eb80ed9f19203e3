package com.tallalix.wpsdk;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the app's System.exit calls and throws an Error in their place, so the JVM goes on. */
public class ExitCatcher extends SecurityManager {
    public final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final SecurityManager previous = System.getSecurityManager();

    public static ExitCatcher install() {
        ExitCatcher catcher = new ExitCatcher();
        System.setSecurityManager(catcher);
        return catcher;
    }

    public void uninstall() {
        System.setSecurityManager(previous);
    }

    @Override
    public void checkPermission(Permission permission) {
    }

    @Override
    public void checkExit(int status) {
        statuses.add(status);
        throw new Error("exit " + status);
    }
}
