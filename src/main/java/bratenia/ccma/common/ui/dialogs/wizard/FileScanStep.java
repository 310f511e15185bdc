package bratenia.ccma.common.ui.dialogs.wizard;

import bratenia.utils.filters.StockSpectrumSupplier;
import bratenia.utils.fx.FxThread;
import bratenia.utils.logging.Log;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Set;
import java.util.TreeSet;

/**
 * A task, run on the wizard's task runner, that collects the files a supplier accepts from the
 * chosen files and from everything under the chosen folders. The step is busy while it runs;
 * the wizard's Cancel then cancels the scan. {@link #onScanComplete()} runs on the FX thread
 * when the scan ends, cancelled or not, just before the step is idle again.
 */
public abstract class FileScanStep implements Runnable {

    private final WizardStep step;
    private final Path[] chosenFiles;
    private final StockSpectrumSupplier supplier;
    private final Set<Path> foundFiles = new TreeSet<>();
    private volatile boolean cancelled;

    /**
     * @param step the step that is busy during the scan
     * @param chosenFiles the files and folders to scan
     * @param supplier tells which files to collect
     */
    protected FileScanStep(WizardStep step, Path[] chosenFiles, StockSpectrumSupplier supplier) {
        this.step = step;
        this.chosenFiles = chosenFiles;
        this.supplier = supplier;
    }

    @Override
    public void run() {
        FxThread.run(() -> step.setBusyTask(this));
        try {
            for (Path chosen : chosenFiles) {
                if (cancelled) {
                    break;
                }
                Files.walkFileTree(chosen, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        if (attrs.isRegularFile() && supplier.accepts(file)) {
                            foundFiles.add(file);
                        }
                        return cancelled ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException e) {
                        // An unreadable file or folder is skipped; the rest is still scanned.
                        Log.info("Skipped in file scan: " + file + " (" + e + ")");
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
        } catch (IOException | RuntimeException e) {
            Log.error("File scan failed", e);
        } finally {
            FxThread.run(() -> {
                try {
                    onScanComplete();
                } finally {
                    step.setBusyTask(null);
                }
            });
        }
    }

    /**
     * Asks the scan to stop; it ends soon after, and {@link #wasCancelled()} is true then.
     */
    void cancel() {
        cancelled = true;
    }

    protected WizardStep getStep() {
        return step;
    }

    protected boolean wasCancelled() {
        return cancelled;
    }

    /**
     * @return the files found, sorted
     */
    protected Set<Path> getFoundFiles() {
        return foundFiles;
    }

    /**
     * @return the text the wizard shows while the scan runs
     */
    protected abstract String getMessage();

    /**
     * Called on the FX thread when the scan has ended.
     */
    protected abstract void onScanComplete();
}
