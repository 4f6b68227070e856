package com.alradex.telltale;

import android.content.Context;

/**
 * Builds the renderers for a stream and hands them to the player (onRenderers), or reports that
 * they could not be built (onRenderersError).
 */
interface RendererBuilder {
    void buildRenderers(Context context, String userAgent, String url, HLSPlayer player);

    /** Drops the result of a build still in progress. */
    void cancel();
}
