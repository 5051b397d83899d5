/*
 * Lends resources under a cap on how many are out at once and keeps returned ones for reuse.
 * getResource fails at once when that cap is reached, while awaitResource waits on the in-use
 * queue's monitor until a release notifies it or the deadline passes. Both take a cached resource
 * first and otherwise call the supplier. A returned resource goes back to the cache unless
 * disposal was asked for, the pool is shut down or the cache is full; in those cases it goes to
 * the closer. shutdown closes the cached resources and makes later gets throw.
 */
package de.cyridex.commons.pool;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CachedResourcePool<T> implements ResourcePool<T> {

	private final Supplier<T> resourceSupplier;
	private final Consumer<T> resourceCloser;
	private final int maxPresentResources;
	private final int maxCachedResources;

	private final BlockingQueue<T> resourcesCached;
	private final BlockingQueue<T> resourcesInUse;

	/**
	 * Volatile because releaseResource reads it without holding any lock.
	 */
	private volatile boolean shutdown;

	public CachedResourcePool(Supplier<T> resourceSupplier, Consumer<T> resourceCloser, int maxPresentResources, int maxCachedResources) {
		this.resourceSupplier = resourceSupplier;
		this.resourceCloser = resourceCloser;
		this.maxCachedResources = maxCachedResources;
		this.maxPresentResources = maxPresentResources;
		// One slot beyond the limit lets an offer succeed before the trim in releaseResource; with
		// a limit of 2, a third returned resource is accepted, then the oldest is closed.
		this.resourcesCached = new ArrayBlockingQueue<>(maxCachedResources + 1, true);
		// Also serves as the lock and wait monitor for lending, so its size checks and adds happen
		// together.
		this.resourcesInUse = new ArrayBlockingQueue<>(maxPresentResources, true);
	}

	/**
	 * created is true only when the supplier made the resource; released stops one handle from
	 * returning it twice.
	 */
	private class CachedPooledResource implements PooledResource<T> {

		private final T resource;
		private final boolean created;
		private boolean dispose;
		private boolean released;

		/**
		 * Hands the resource back to this pool, or closes it if dispose was set. A second close only
		 * warns, as the pool may have handed the resource to another caller meanwhile.
		 */
		public void close() {
			if (released) {
				log.warn("tried to release already released resource", new Throwable());
				return;
			}
			released = true;
			releaseResource(resource, dispose);
		}

		public void setDispose(boolean dispose) {
			this.dispose = dispose;
		}

		public CachedPooledResource(T resource, boolean created) {
			this.resource = resource;
			this.created = created;
		}

		@Override
		public T getResource() {
			return resource;
		}

		@Override
		public boolean isCreated() {
			return created;
		}

		public boolean isDispose() {
			return dispose;
		}

	}

	private PooledResource<T> pooledNonNullResource(T resource, boolean created) throws ResourceNotAvailableException {
		if (resource == null) {
			log.error("Resource not available");
			throw new ResourceNotAvailableException();
		}
		// Callers hold the resourcesInUse lock and have checked the size, so this add stays within
		// capacity.
		resourcesInUse.add(resource);
		return new CachedPooledResource(resource, created);
	}

	private void assertNotShutdown() throws ResourceNotAvailableException {
		if (shutdown) {
			throw new ResourceNotAvailableException("Pool was shut down");
		}
	}

	@Override
	public PooledResource<T> getResource() throws ResourceNotAvailableException {
		assertNotShutdown();
		synchronized (resourcesInUse) {
			// With a limit of 3 and 3 out, this throws without waiting.
			if (resourcesInUse.size() >= maxPresentResources) {
				throw new ResourceNotAvailableException("Resources in use limit reached: " + maxPresentResources);
			}
			T resource = resourcesCached.poll();
			boolean created;
			if (resource == null) {
				log.debug("create new resource");
				// A null from the supplier makes pooledNonNullResource throw, and nothing is
				// counted as in use.
				resource = resourceSupplier.get();
				created = true;
			} else {
				log.debug("use cached resource");
				created = false;
			}
			return pooledNonNullResource(resource, created);
		}
	}

	@Override
	public PooledResource<T> awaitResource(long timeout, TimeUnit unit) throws InterruptedException, ResourceNotAvailableException {
		assertNotShutdown();
		synchronized (resourcesInUse) {
			// wait() gives up the lock, and each release notifies, so others go on meanwhile.
			long deadline = System.nanoTime() + unit.toNanos(timeout);
			// A loop, since a woken waiter can find the freed slot already taken by another
			// thread.
			while (resourcesInUse.size() >= maxPresentResources) {
				log.debug("resource limit reached, await availale resource");
				long remaining = deadline - System.nanoTime();
				if (remaining <= 0) {
					throw new ResourceNotAvailableException("could not obtain a free resource in time");
				}
				TimeUnit.NANOSECONDS.timedWait(resourcesInUse, remaining);
				// A shutdown during the wait ends it with an exception instead of lending.
				assertNotShutdown();
			}
			T resource = resourcesCached.poll();
			if (resource != null) {
				log.debug("return cached resource");
				return pooledNonNullResource(resource, false);
			}
			log.debug("create new resource");
			return pooledNonNullResource(resourceSupplier.get(), true);
		}
	}

	private void notifyReleased() {
		synchronized (resourcesInUse) {
			resourcesInUse.notifyAll();
		}
	}

	/**
	 * Whether the resource is in the in-use queue decides its fate: a second release of a cached
	 * one only warns, and a foreign one throws.
	 */
	public void releaseResource(T resource, boolean dispose) {
		log.debug("release resource");
		if (!resourcesInUse.remove(resource)) {
			if (resourcesCached.contains(resource)) {
				log.warn("tried to release already released resource", new Throwable());
				return;
			}
			log.error("tried to release unmanaged resource");
			throw new IllegalStateException("resource is not managed by this pool");
		}
		if (shutdown || dispose || !resourcesCached.offer(resource)) {
			log.debug("dispose resource");
			resourceCloser.accept(resource);
			// Waiters in awaitResource must learn that a slot is free even when nothing was
			// cached.
			notifyReleased();
			return;
		}
		// Trims back to the limit; remove takes the oldest cached entry first.
		while (resourcesCached.size() > maxCachedResources) {
			log.debug("dispose resource from pool");
			resourceCloser.accept(resourcesCached.remove());
		}
		// A shutdown that drained the cache before the offer above closes it now.
		if (shutdown) {
			shutdown();
		}
		notifyReleased();
	}

	@Override
	public synchronized void shutdown() {
		shutdown = true;
		while (!resourcesCached.isEmpty()) {
			resourceCloser.accept(resourcesCached.poll());
		}
	}
}
