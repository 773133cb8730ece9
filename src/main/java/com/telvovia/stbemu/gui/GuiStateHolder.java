package com.telvovia.stbemu.gui;

import com.telvovia.stbemu.exceptions.ConfigException;

/**
 * Holds the app-wide state of the GUI: the portal profile that the user chose.
 */
public class GuiStateHolder {
    private static final GuiStateHolder instance = new GuiStateHolder();

    private Profile currentProfile;

    public static GuiStateHolder getInstance() {
        return instance;
    }

    public Profile getCurrentProfile() throws ConfigException {
        if (currentProfile == null) {
            throw new ConfigException("No profile chosen");
        }
        return currentProfile;
    }

    public void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }
}
