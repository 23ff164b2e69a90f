package com.torlatro.client.event;

/**
 * Issued when an export fails.
 */
public class StatusFailedEvent {

}
