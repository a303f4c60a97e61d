/*
 * Three independent boolean flags for UI, SSO and launcher. The no-argument constructor leaves all
 * of them false, and the three-argument one sets them in ui, sso, launcher order. Each flag has
 * its own getter and setter.
 */
package com.talrovik.inviu.ag.config;

/**
 * Where a configuration set is hidden: UI, SSO and launcher.
 */
public class Flags {

    private boolean ui;
    private boolean sso;
    private boolean launcher;

    public Flags() {
    }

    public Flags(boolean ui, boolean sso, boolean launcher) {
        this.ui = ui;
        this.sso = sso;
        this.launcher = launcher;
    }

    public boolean isUi() {
        return ui;
    }

    public void setUi(boolean ui) {
        this.ui = ui;
    }

    public boolean isSso() {
        return sso;
    }

    public void setSso(boolean sso) {
        this.sso = sso;
    }

    public boolean isLauncher() {
        return launcher;
    }

    public void setLauncher(boolean launcher) {
        this.launcher = launcher;
    }
}
