package com.elreza.arsenalwallpaper1;

/**
 * Callback for deleting the file of a merged cache. Success and failure are both ignored.
 */
final class DeleteCompletionHandler implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    DeleteCompletionHandler(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onResult(boolean success) {
        // The result of deleting a merged cache file is not used.
    }
}
