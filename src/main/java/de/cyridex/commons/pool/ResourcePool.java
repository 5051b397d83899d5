/*
 * Lends resources either at once or within a timeout; after shutdown, no further resources are
 * lent.
 */
package de.cyridex.commons.pool;

import java.util.concurrent.TimeUnit;

public interface ResourcePool<T> {

	PooledResource<T> getResource() throws ResourceNotAvailableException;

	PooledResource<T> awaitResource(long timeout, TimeUnit unit) throws ResourceNotAvailableException, InterruptedException;

	void shutdown();
}
