package com.evdelix.core.common.bean;

/**
 * The game's role info, held by SdkInfo while the player is logged in.
 */
public class DlGameInfo {
}
