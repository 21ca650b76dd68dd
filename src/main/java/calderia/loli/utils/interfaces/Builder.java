/*
 * A single-method producer whose build returns the finished value of type T.
 */
package calderia.loli.utils.interfaces;

public interface Builder<T> {
	T build();
}
