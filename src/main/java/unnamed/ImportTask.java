/*
 * Runs on the UI thread after DispatchTask mode 1 succeeds and finishes the save request with "ok"
 * and the text: empty for an export, the file's contents for an import.
 */
package unnamed;

import com.kingalex.kingpong.MainActivity;

public final class ImportTask implements Runnable {
    public final MainActivity activity;
    public final int id;
    public final String text;

    public ImportTask(MainActivity activity, int id, String text) { this.activity = activity; this.id = id; this.text = text; }

    @Override
    public void run() {
        activity.finishSaveRequest(id, "ok", text);
    }
}
