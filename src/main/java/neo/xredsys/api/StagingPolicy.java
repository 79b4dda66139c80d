/*
 * One stateless Policy shared through INSTANCE; the private constructor stops other instances.
 */
package neo.xredsys.api;

import neo.xredsys.transaction.Policy;

final class StagingPolicy implements Policy {

	public static final StagingPolicy INSTANCE = new StagingPolicy();
	
	private StagingPolicy() {
		// singleton
	}
	
	
}
