package com.selrara.fiinote.editor;

/**
 * Asks the owning picker for images or videos, passing allowVideo through unchanged.
 */
final class ImagePickTask implements Runnable {
    final AttachmentPicker owner;
    final boolean allowVideo;

    ImagePickTask(AttachmentPicker picker, boolean allowVideo) {
        this.owner = picker;
        this.allowVideo = allowVideo;
    }

    @Override
    public final void run() {
        this.owner.pickMedia(this.allowVideo, "image/*,video/*");
    }
}
