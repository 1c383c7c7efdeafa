/*
 * Turns stream events into progress updates. Only onChunk is used: it passes the chunk's offset
 * and size to the callback, and the other events are ignored. A null callback makes every event a
 * no-op.
 */
package FenviZo;

class ProgressForwarder implements StreamListener {

    ProgressCallback listener;

    public ProgressForwarder(ProgressCallback callback) {

        this.listener = callback;
    }

    @Override
    public void onNames(String[] names, boolean[] flags) {

        // Nothing
    }

    @Override
    public void onChunk(byte[] buffer, String subPath, long offset, int size) {

        if (listener != null) {
            this.listener.update(offset, size);
        }
    }

    @Override
    public void onRange(String url, int offset, int size, String fileName, boolean[] metrics) {

        // Nothing
    }

    @Override
    public void onFlags(int flags, boolean[] metrics) {

        // Nothing
    }

    @Override
    public void onIndex(int state) {

        // Nothing
    }
}
