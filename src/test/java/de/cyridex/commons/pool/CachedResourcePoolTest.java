/*
 * Tests the pool with a supplier that hands out "r1", "r2", … in order and a closer that records
 * each value it closes, so assertions can name exact resources and the closing order. Each test
 * builds its own pool through the helper. JUnit makes a new instance for each test method, so the
 * counter and the list start fresh every time. The tests cover reuse from the cache, the in-use
 * limit, a null from the supplier, the cache size limit, disposal, repeated and foreign releases,
 * timed waits and shutdown.
 */
package de.cyridex.commons.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CachedResourcePoolTest {

	/**
	 * Numbers the created resources, starting at 1, so the first resource made is "r1".
	 */
	private final AtomicInteger ids = new AtomicInteger();
	/**
	 * Values in the order the pool closed them; it is copy-on-write because a delayed close in the
	 * waiting tests runs on another thread.
	 */
	private final List<String> closed = new CopyOnWriteArrayList<>();

	/**
	 * maxPresent caps how many resources are in use at once and maxCached caps how many are kept
	 * after release; for example, with (3, 1) releasing three resources keeps only the last.
	 */
	private CachedResourcePool<String> pool(int maxPresent, int maxCached) {
		return new CachedResourcePool<>(() -> "r" + ids.incrementAndGet(), closed::add, maxPresent, maxCached);
	}

	@Test
	void getResourceCreatesThenReusesTheCachedOne() throws Exception {
		CachedResourcePool<String> pool = pool(2, 2);
		try (PooledResource<String> resource = pool.getResource()) {
			assertTrue(resource.isCreated());
		}
		PooledResource<String> cached = pool.getResource();
		assertFalse(cached.isCreated());
		assertEquals("r1", cached.getResource());
	}

	@Test
	void awaitResourceCreatesThenReusesTheCachedOne() throws Exception {
		CachedResourcePool<String> pool = pool(1, 1);
		pool.awaitResource(10, TimeUnit.MILLISECONDS).close();
		PooledResource<String> cached = pool.awaitResource(10, TimeUnit.MILLISECONDS);
		assertFalse(cached.isCreated());
		assertEquals("r1", cached.getResource());
	}

	@Test
	void inUseLimitThrowsUntilAResourceIsReleased() throws Exception {
		CachedResourcePool<String> pool = pool(2, 2);
		PooledResource<String> first = pool.getResource();
		pool.getResource();
		assertThrows(ResourceNotAvailableException.class, pool::getResource);
		first.close();
		assertEquals("r1", pool.getResource().getResource());
	}

	@Test
	void nullFromSupplierThrowsAndIsNotCountedInUse() throws Exception {
		CachedResourcePool<String> pool = new CachedResourcePool<>(
				() -> ids.incrementAndGet() == 1 ? null : "r2", closed::add, 1, 1);
		assertThrows(ResourceNotAvailableException.class, pool::getResource);
		assertEquals("r2", pool.awaitResource(10, TimeUnit.MILLISECONDS).getResource());
	}

	@Test
	void releaseCachesUpToMaxAndClosesTheOldest() throws Exception {
		CachedResourcePool<String> pool = pool(3, 1);
		PooledResource<String> a = pool.getResource();
		PooledResource<String> b = pool.getResource();
		PooledResource<String> c = pool.getResource();
		// Released in the order a, b, c into a one-slot cache: each later release pushes out the
		// earlier one, so r1 and r2 end up closed and r3 stays cached.
		a.close();
		b.close();
		c.close();
		assertEquals(List.of("r1", "r2"), closed);
		assertEquals("r3", pool.getResource().getResource());
	}

	@Test
	void disposeClosesInsteadOfCaching() throws Exception {
		CachedResourcePool<String> pool = pool(2, 2);
		PooledResource<String> resource = pool.getResource();
		resource.setDispose(true);
		resource.close();
		assertEquals(List.of("r1"), closed);
		assertTrue(pool.getResource().isCreated());
	}

	@Test
	void secondReleaseOnlyWarnsAndUnmanagedResourceThrows() throws Exception {
		CachedResourcePool<String> pool = pool(2, 2);
		PooledResource<String> resource = pool.getResource();
		resource.close();
		// A second release of a value already in the cache must not close it, even with dispose
		// set to true.
		pool.releaseResource(resource.getResource(), true);
		assertTrue(closed.isEmpty());
		PooledResource<String> reused = pool.getResource();
		// The old handle is closed again while reused holds r1; the next take must still create
		// r2, showing that this stale close did not put r1 back in the cache.
		resource.close();
		assertTrue(pool.getResource().isCreated(), reused.getResource() + " was released by its former holder");
		assertThrows(IllegalStateException.class, () -> pool.releaseResource("foreign", false));
	}

	@Test
	void awaitResourceTimesOutOrGetsAResourceReleasedMeanwhile() throws Exception {
		CachedResourcePool<String> pool = pool(1, 1);
		PooledResource<String> held = pool.getResource();
		assertThrows(ResourceNotAvailableException.class, () -> pool.awaitResource(20, TimeUnit.MILLISECONDS));
		// Releases the held resource from another thread after 50 ms, during the 5 s wait below,
		// so the waiter has to wake on the release rather than on its timeout.
		CompletableFuture.runAsync(held::close, CompletableFuture.delayedExecutor(50, TimeUnit.MILLISECONDS));
		PooledResource<String> awaited = assertTimeoutPreemptively(Duration.ofSeconds(1), () -> pool.awaitResource(5, TimeUnit.SECONDS));
		assertFalse(awaited.isCreated());
		assertEquals("r1", awaited.getResource());
	}

	@Test
	void awaitingCallerLetsOthersFailFastAndCreatesWhenADisposalFreesASlot() throws Exception {
		CachedResourcePool<String> pool = pool(1, 1);
		PooledResource<String> held = pool.getResource();
		FutureTask<PooledResource<String>> awaiting = new FutureTask<>(() -> pool.awaitResource(5, TimeUnit.SECONDS));
		Thread waiter = new Thread(awaiting);
		waiter.start();
		// Spins until the waiter thread is parked in a timed wait, so the fail-fast check below
		// runs while awaitResource is actually blocked.
		while (waiter.getState() != Thread.State.TIMED_WAITING) {
			Thread.onSpinWait();
		}
		// A plain take must fail within a second rather than queue behind the waiting caller.
		assertTimeoutPreemptively(Duration.ofSeconds(1), () -> assertThrows(ResourceNotAvailableException.class, pool::getResource));
		// Disposing closes r1 instead of caching it, so the freed slot makes the waiter create r2.
		held.setDispose(true);
		held.close();
		PooledResource<String> awaited = awaiting.get(1, TimeUnit.SECONDS);
		assertTrue(awaited.isCreated());
		assertEquals("r2", awaited.getResource());
	}

	@Test
	void shutdownClosesCachedAndLateReleasedResourcesAndRefusesTakes() throws Exception {
		CachedResourcePool<String> pool = pool(2, 2);
		PooledResource<String> held = pool.getResource();
		pool.getResource().close();
		pool.shutdown();
		// Shutdown closes only the cached r2, because r1 is still held.
		assertEquals(List.of("r2"), closed);
		assertThrows(ResourceNotAvailableException.class, pool::getResource);
		assertThrows(ResourceNotAvailableException.class, () -> pool.awaitResource(10, TimeUnit.MILLISECONDS));
		// A release after shutdown closes the resource instead of caching it.
		held.close();
		assertEquals(List.of("r2", "r1"), closed);
	}
}
