/*
 * Declares an empty public class with no state or behaviour.
 */
package io.github.cyvilix.eventdispatcher.internal;

public class ListenerInstance {

}
