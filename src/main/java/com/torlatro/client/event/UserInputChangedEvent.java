package com.torlatro.client.event;

/**
 * Intended to be issued whenever any user input changes state (from enable to
 * disable or vice versa).
 */
public class UserInputChangedEvent {

}
