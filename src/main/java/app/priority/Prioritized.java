/*
 * Lets an object report an integer priority for schedulers to rank it by.
 */
package app.priority;

public interface Prioritized {
    int priority();
}
