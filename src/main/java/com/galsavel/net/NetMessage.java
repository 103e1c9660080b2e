package com.galsavel.net;

/**
 * A message of a network game. This version sends none.
 */
public class NetMessage {
}
