/*
 * Provides ClientContext shutdown and load hooks that both do nothing.
 */
package com.quarafen.core.reconnection;

import com.quarafen.core.ClientContext;

public final class ReconnectionManager extends ClientContext {
	@Override
    public void shutdown() {
		
	}
	
	@Override 
	public void load(boolean isTourist) {
		
	}
}
