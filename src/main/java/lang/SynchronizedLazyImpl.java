/*
 * Computes a value on first request and caches it, using double-checked locking on the instance
 * itself.
 */
package lang;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class SynchronizedLazyImpl<T> implements Serializable {
	public Function0<? extends T> initializer;
	public volatile Object _value;
	public final Object lock;

	public SynchronizedLazyImpl(Function0 initializer) {
		this.initializer = (Function0<? extends T>) initializer;
		_value = UninitializedValue.INSTANCE;
		lock = this;
	}

	public final T getValue() {
		Object value = _value;
		// Fast path: the volatile read skips locking once a value is stored.
		if (value != UninitializedValue.INSTANCE) return (T) value;
		synchronized(lock) {
			value = _value;
			if (value == UninitializedValue.INSTANCE) {
				Function0<? extends T> building = initializer;
				Intrinsics.checkNotNull(building);
				value = building.invoke();
				_value = value;
				// Dropping the initializer lets what it references be collected; if invoke throws,
				// nothing is stored and the next call retries.
				initializer = null;
			}
			return (T) value;
		}
	}

	@Override
	public final String toString() {
		return _value != UninitializedValue.INSTANCE ? String.valueOf(getValue()) :
			"Lazy value not initialized yet.";
	}
}
