/*
 * Checks that LuceneStorageProps binds leniently: storage ignores case and surrounding spaces and
 * treats blank or unknown values as heap, while the index root is trimmed and blank means the
 * default.
 */
package mx.raldaro.searchlucene;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LuceneStoragePropsTest {

    @Test
    void storageBindsInAnyCaseAndBlankOrUnknownIsHeap() {
        final LuceneStorageProps props = new LuceneStorageProps();
        props.setStorage(" Disk ");
        assertEquals(LuceneStorageProps.Storage.DISK, props.getStorage());
        props.setStorage("tape");
        assertEquals(LuceneStorageProps.Storage.HEAP, props.getStorage());
        // DISK is set first to show that a blank value resets to heap rather than keeping the
        // earlier choice.
        props.setStorage("DISK");
        props.setStorage(" ");
        assertEquals(LuceneStorageProps.Storage.HEAP, props.getStorage());
    }

    @Test
    void indexRootIsTrimmedAndBlankIsTheDefault() {
        final LuceneStorageProps props = new LuceneStorageProps();
        // The default is captured so the test does not depend on its value.
        final String fallback = props.getIndexRoot();
        props.setIndexRoot("  /srv/index ");
        assertEquals("/srv/index", props.getIndexRoot());
        props.setIndexRoot("");
        assertEquals(fallback, props.getIndexRoot());
    }
}
