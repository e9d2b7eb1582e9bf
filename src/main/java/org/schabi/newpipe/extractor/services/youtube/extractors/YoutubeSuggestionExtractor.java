/*
 * Accepts a search suggestion only when it is non-null and contains a non-whitespace character.
 */
package org.schabi.newpipe.extractor.services.youtube.extractors;

public final class YoutubeSuggestionExtractor {

    private YoutubeSuggestionExtractor() {
    }

    public static boolean isValidSuggestion(final String suggestion) {
        return suggestion != null && !suggestion.isBlank();
    }
}
