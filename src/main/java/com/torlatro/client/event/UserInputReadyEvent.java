/*
 * Marker event with no fields; its type alone is the signal.
 */
package com.torlatro.client.event;

public class UserInputReadyEvent {

}
