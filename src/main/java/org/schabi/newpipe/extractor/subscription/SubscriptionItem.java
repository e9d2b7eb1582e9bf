package org.schabi.newpipe.extractor.subscription;

/**
 * A channel that the user subscribes to.
 */
public class SubscriptionItem {
}
