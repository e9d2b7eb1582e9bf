package org.schabi.newpipe.extractor.services.youtube.extractors;

public final class YoutubeSubscriptionExtractor {

    private YoutubeSubscriptionExtractor() {
    }

    /**
     * Whether a line of a subscriptions CSV export, split into its fields, holds the channel id,
     * the channel url and the channel title.
     */
    public static boolean isValidSubscriptionLine(final String[] line) {
        return line.length >= 3;
    }
}
