package com.torlatro.client.event;

/**
 * Intended to be issued whenever the selection on the list of forms changes.
 */
public class ListSelectionChangedEvent {
}
