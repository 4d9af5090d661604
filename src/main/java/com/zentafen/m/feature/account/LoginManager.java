/*
 * Singleton whose only state is a shared LoginRedirector. The holder class creates the instance on
 * the first getInstance call.
 */
package com.zentafen.m.feature.account;

public class LoginManager {

    private static class SingletonHolder {

        private static final LoginManager instance = new LoginManager();
    }

    public static LoginManager getInstance() {
        return SingletonHolder.instance;
    }

    private LoginManager() {

    }

    public LoginRedirector redirector = new LoginRedirector();
}
