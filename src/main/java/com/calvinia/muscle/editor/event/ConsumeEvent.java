/*
 * Event type with no fields; its class alone is the message.
 */
package com.calvinia.muscle.editor.event;

public class ConsumeEvent {
}
