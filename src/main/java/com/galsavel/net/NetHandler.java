package com.galsavel.net;

/**
 * The side of a network game that receives its messages. This version offers no network game:
 * App implements it, and the match's network stays null.
 */
public interface NetHandler {
}
