/*
 * Holds a replaceable value and passes each new value to every registered observer.
 */
package calderia.loli.utils.containers;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class Modifiable<T> implements Supplier<T> {
	protected T value;
	public Set<Consumer<T>> observers=new HashSet<>();
	
	public Modifiable(T value) {
		this.value=value;
	}
	public static <T> Modifiable<T> of(T value){
		return new Modifiable<>(value);
	}
	@Override
	public T get() {
		return value;
	}
	public synchronized void set(T value) {
		this.value=value;
		// Observers run in parallel in no set order, and set's lock stays held until all finish,
		// so a slow observer stalls other setters.
		observers.parallelStream().forEach(o->o.accept(value));
	}
	
}
