/*
 * Declares a class that carries the StaticClass annotation and has no members.
 */
package calderia.loli.launcher.task;

import calderia.loli.utils.annotations.StaticClass;

@StaticClass
public class TaskManager {
}
