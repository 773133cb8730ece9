package com.telvovia.stbemu.gui;

/**
 * A portal profile that the user can choose.
 */
public class Profile {
    /** The portal's address. */
    public String url;
}
