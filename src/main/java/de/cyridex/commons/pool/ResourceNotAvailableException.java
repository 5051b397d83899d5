package de.cyridex.commons.pool;

/**
 * Thrown when the pool cannot hand out a resource: the in-use limit is reached, the supplier gave
 * null, the wait timed out, or the pool was shut down.
 */
public class ResourceNotAvailableException extends Exception {

	public ResourceNotAvailableException() {
		super();
	}

	public ResourceNotAvailableException(String message) {
		super(message);
	}
}
