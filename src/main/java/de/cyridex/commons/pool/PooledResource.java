/*
 * A handle to a lent resource that is handed back to its pool by closing it.
 */
package de.cyridex.commons.pool;

import java.io.Closeable;

public interface PooledResource<T> extends Closeable {

	T getResource();

	void close();

	void setDispose(boolean dispose);

	boolean isCreated();

}
