package calderia.loli.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated class or enum hosts launcher-process runtime state.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface LauncherProcess {
	/**
	 * There is no default, so every use must give a value.
	 */
	String value();
}
