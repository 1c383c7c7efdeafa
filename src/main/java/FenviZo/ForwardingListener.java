/*
 * Passes transfer events on to a DownloadObserver. Only onBlock is forwarded: its value and status
 * go to onProgress, and the buffer and key are dropped. File list, entry, overwrite and completion
 * events are ignored, and blocks are ignored too when no observer is set.
 */
package FenviZo;

class ForwardingListener implements TransferEvents {
  DownloadObserver downloadObserver;

  public ForwardingListener(DownloadObserver downloadObserver) {
    this.downloadObserver = downloadObserver;
  }

  @Override
  public void onBlock(byte[] buffer, String key, long value, int status) {
    if (downloadObserver != null)
      downloadObserver.onProgress(value, status);
  }

  @Override
  public void onFileList(String[] names, boolean[] flags) {
  }

  @Override
  public void onEntry(String name, int index, int count, String path, boolean[] flags) {
  }

  @Override
  public void onOverwrite(int index, boolean[] flags) {
  }

  @Override
  public void onComplete(int status) {
  }
}
