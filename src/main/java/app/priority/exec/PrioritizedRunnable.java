/*
 * Joins Runnable and Prioritized so that one object can be both run and ranked.
 */
package app.priority.exec;

import app.priority.Prioritized;

public interface PrioritizedRunnable extends Runnable, Prioritized {
}
