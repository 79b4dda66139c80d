/*
 * Base for stream factories run as nursery services; its empty start and stop hooks let subclasses
 * validate injected settings.
 */
package com.drasatia.storage.streamfactory;

import neo.nursery.AbstractNurseryService;

public abstract class StreamFactoryService extends AbstractNurseryService
                implements StreamFactory {

    protected void startService() throws Exception {
    }

    protected void stopService() throws Exception {
    }
}
