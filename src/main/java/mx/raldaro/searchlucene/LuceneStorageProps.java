/*
 * Holds the two values the engine reads through isDisk and getIndexRoot: the storage mode and the
 * on-disk root. Both setters normalise their input, so neither field can become null. A blank,
 * null or unknown mode falls back to HEAP. A blank or null root falls back to the default path;
 * any other root is trimmed.
 */
package mx.raldaro.searchlucene;

import java.util.Locale;

/**
 * Storage settings of the Lucene search provider: where the built index lives.
 */
public class LuceneStorageProps {

    /** Where the built index lives. */
    public enum Storage {
        HEAP,
        DISK
    }

    /**
     * {@code HEAP} (a {@link org.apache.lucene.store.ByteBuffersDirectory} per site language, memory-only)
     * or {@code DISK} (a {@link org.apache.lucene.store.MMapDirectory} per site language under
     * {@link #indexRoot}).
     */
    private Storage storage = Storage.HEAP;

    /**
     * The root directory for on-disk indexes, with one subdirectory per site id; ignored in heap mode.
     */
    private String indexRoot = "./external/plugins/search-lucene/index";

    public Storage getStorage() {
        return storage;
    }

    /**
     * Binds from a plain string, case-insensitively; a blank or unknown value falls back to
     * {@link Storage#HEAP}.
     */
    public void setStorage(final String storage) {
        if (storage == null || storage.isBlank()) {
            this.storage = Storage.HEAP;
            return;
        }
        try {
            // Trimming plus Locale.ROOT upper-casing makes " disk " and "Disk" both bind to DISK
            // whatever the default locale; under Turkish rules "disk" would upper-case to a dotted
            // İ and miss.
            this.storage = Storage.valueOf(storage.trim().toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException ex) {
            this.storage = Storage.HEAP;
        }
    }

    public String getIndexRoot() {
        return indexRoot;
    }

    public void setIndexRoot(final String indexRoot) {
        this.indexRoot = (indexRoot == null || indexRoot.isBlank())
                ? "./external/plugins/search-lucene/index" : indexRoot.trim();
    }

    public boolean isDisk() {
        return storage == Storage.DISK;
    }
}
