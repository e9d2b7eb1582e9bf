/*
 * Routes each tested value to one of several validity checks, chosen by the kind fixed at
 * construction; callers must pass the input type that kind expects.
 */
package org.schabi.newpipe.extractor.services.youtube.extractors;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;

import java.util.Objects;
import java.util.function.Predicate;

import org.schabi.newpipe.extractor.subscription.SubscriptionItem;

/**
 * Shared predicate whose behaviour is selected by {@code kind}.
 */
public final class PredicateDispatch implements Predicate {

    /**
     * Values other than 0 to 3 select the suggestion check.
     */
    public final int kind;

    public PredicateDispatch(final int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(final Object input) {
        switch (kind) {
            // A mismatched input type makes the cast throw ClassCastException rather than return
            // false.
            case 0:
                return YoutubeStreamInfoItemLockupExtractor.isValidLockupObject((JsonObject) input);
            case 1:
                return YoutubeSubscriptionExtractor.isValidSubscriptionLine((String[]) input);
            case 2:
                // Casting null succeeds, so this passes exactly the non-null items.
                return Objects.nonNull((SubscriptionItem) input);
            case 3:
                // Null fails here, since instanceof is false for null.
                return input instanceof JsonArray;
            default:
                return YoutubeSuggestionExtractor.isValidSuggestion((String) input);
        }
    }
}
