/*
 * Stand-in for the MotoConnect (ZumoCast) client API's file category constants. Files of any other
 * kind have no category (null).
 */
package com.zecter.constants;

public enum FileCategory {
    Video, Music, Photo
}
