/*
 * Checks PredicateDispatch, whose constructor number selects the check that test applies: 0 a
 * video lockup with an id, 1 a CSV line of three or more fields, 2 a non-null SubscriptionItem, 3
 * a JsonArray, 4 a suggestion.
 */
package org.schabi.newpipe.extractor.services.youtube.extractors;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;

import org.junit.Test;
import org.schabi.newpipe.extractor.subscription.SubscriptionItem;

public class PredicateDispatchTest {

    @Test
    public void filtersByKind() {
        final JsonObject video = new JsonObject();
        video.put("contentType", "LOCKUP_CONTENT_TYPE_VIDEO");
        video.put("contentId", "abc");
        final JsonObject playlist = new JsonObject();
        playlist.put("contentType", "LOCKUP_CONTENT_TYPE_PLAYLIST");
        playlist.put("contentId", "abc");
        assertTrue(new PredicateDispatch(0).test(video));
        // The playlist has the same id but another content type, so it fails.
        assertFalse(new PredicateDispatch(0).test(playlist));

        assertTrue(new PredicateDispatch(1).test(new String[] {"UC1", "http://a/UC1", "One"}));
        assertFalse(new PredicateDispatch(1).test(new String[] {"UC1", "http://a/UC1"}));

        assertTrue(new PredicateDispatch(2).test(new SubscriptionItem()));
        assertFalse(new PredicateDispatch(2).test(null));

        assertTrue(new PredicateDispatch(3).test(new JsonArray()));
        assertFalse(new PredicateDispatch(3).test(video));
        assertFalse(new PredicateDispatch(3).test(null));

        assertTrue(new PredicateDispatch(4).test("music"));
        // A blank string under -1 is expected to fail, and an Integer under 7 to throw
        // ClassCastException.
        assertFalse(new PredicateDispatch(-1).test(" "));
        assertThrows(ClassCastException.class, () -> new PredicateDispatch(7).test(1));
    }
}
