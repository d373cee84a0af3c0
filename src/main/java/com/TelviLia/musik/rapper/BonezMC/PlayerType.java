package com.TelviLia.musik.rapper.BonezMC;

/**
 * How the player renders a track. This app streams through AudioService.
 */
public enum PlayerType {
    STREAM
}
