/*
 * Implements the shared Builder interface with Task as its product type; build returns null.
 */
package calderia.loli.launcher.task;

import calderia.loli.utils.interfaces.Builder;

public class TaskBuilder implements Builder<Task> {
    @Override
    public Task build() {
        return null;
    }
}
