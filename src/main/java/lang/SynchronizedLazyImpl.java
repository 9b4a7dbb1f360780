package lang;

import checks.Checks;

import functions.Producer;

import lazyinit.LazyProvider.ValueInitializer;

import java.io.Serializable;

public final class SynchronizedLazyImpl<T> implements Serializable {
	public Producer<? extends T> initializer;
	public volatile Object _value;
	public final Object lock;

	public SynchronizedLazyImpl(ValueInitializer initializer) {
		this.initializer = (Producer<? extends T>) initializer;
		_value = UninitializedValue.INSTANCE;
		lock = this;
	}

	public final T getValue() {
		// A volatile read gives a lock-free fast path once the value has been set.
		Object value = _value;
		if (value != UninitializedValue.INSTANCE) return (T) value;
		synchronized(lock) {
			// The value is checked again under the lock, so the initializer runs at most once even
			// with racing callers.
			value = _value;
			if (value == UninitializedValue.INSTANCE) {
				Producer<? extends T> building = initializer;
				Checks.checkNotNull(building);
				value = building.produce();
				_value = value;
				// The initializer is dropped after use; every later call returns the stored value.
				initializer = null;
			}
			return (T) value;
		}
	}

	@Override
	public final String toString() {
		// This reports state without forcing initialization.
		return _value != UninitializedValue.INSTANCE ? String.valueOf(getValue()) :
			"Lazy value not initialized yet.";
	}
}
