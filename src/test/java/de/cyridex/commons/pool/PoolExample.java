/*
 * Walks through one pool with two in-use slots and one cache slot, printing each take, each
 * closing and each refused take.
 */
package de.cyridex.commons.pool;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A caller's side of the pool: takes, releases and reuses small "connections", hits the in-use
 * limit once and shuts the pool down.
 */
public class PoolExample {

	public static void main(String[] args) throws Exception {
		AtomicInteger ids = new AtomicInteger();
		CachedResourcePool<String> pool = new CachedResourcePool<>(
				() -> "connection-" + ids.incrementAndGet(),
				connection -> System.out.println("closed " + connection),
				2, 1);

		try (PooledResource<String> first = pool.getResource()) {
			System.out.println("got " + first.getResource() + ", created: " + first.isCreated());
		}
		// Both resources stay held while the third take fails. Try-with-resources closes them,
		// second first, before the catch runs, and with one cache slot one of them goes to the
		// closer.
		try (PooledResource<String> again = pool.awaitResource(1, TimeUnit.SECONDS);
				PooledResource<String> second = pool.getResource()) {
			System.out.println("got " + again.getResource() + ", created: " + again.isCreated());
			System.out.println("got " + second.getResource() + ", created: " + second.isCreated());
			pool.getResource();
		} catch (ResourceNotAvailableException e) {
			System.out.println("limit reached: " + e.getMessage());
		}
		// Closes whatever is still cached; the take after it throws.
		pool.shutdown();
		try {
			pool.getResource();
		} catch (ResourceNotAvailableException e) {
			System.out.println("after shutdown: " + e.getMessage());
		}
	}
}
