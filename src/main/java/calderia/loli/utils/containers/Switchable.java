package calderia.loli.utils.containers;

import java.util.function.Supplier;

/**
 * A value with an on/off flag: the value is kept while disabled, but getIfEnabled does not hand it
 * out.
 */
public class Switchable<T> extends Modifiable<T> {
	public boolean enabled;

	public Switchable(T value, boolean enabled) {
		super(value);
		this.enabled = enabled;
	}

	public static <T> Switchable<T> ofDisabled(T value) {
		return new Switchable<>(value, false);
	}

	public T getIfEnabled() {
		return enabled ? value : null;
	}

	public T getIfEnabled(T fallback) {
		return enabled ? value : fallback;
	}

	public T getIfEnabled(Supplier<? extends T> fallback) {
		return enabled ? value : fallback.get();
	}
}
