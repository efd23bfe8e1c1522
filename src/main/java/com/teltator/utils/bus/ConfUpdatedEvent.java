package com.teltator.utils.bus;

/**
 * Posted on the EventBus when a remote config container becomes available.
 */
public class ConfUpdatedEvent {
}
