package org.schabi.newpipe.extractor.services.youtube.extractors;

import com.grack.nanojson.JsonObject;

public final class YoutubeStreamInfoItemLockupExtractor {

    private YoutubeStreamInfoItemLockupExtractor() {
    }

    /**
     * Whether a stream item can be read from this lockup: a video with a content id.
     */
    public static boolean isValidLockupObject(final JsonObject lockup) {
        return "LOCKUP_CONTENT_TYPE_VIDEO".equals(lockup.getString("contentType"))
                && !lockup.getString("contentId", "").isEmpty();
    }
}
