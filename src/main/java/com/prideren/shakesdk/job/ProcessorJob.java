package com.prideren.shakesdk.job;

/**
 * What a {@link ProcessorThread} does with each item.
 */
public interface ProcessorJob<I> {
    void process(I item);
}
