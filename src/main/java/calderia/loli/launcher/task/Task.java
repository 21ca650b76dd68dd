/*
 * Declares a runnable task with a name, a stop hook and a list of further tasks.
 */
package calderia.loli.launcher.task;

import java.util.List;

public interface Task extends Runnable{

    public String name();
    public void stop();
    public List<Task> doNext();

}
