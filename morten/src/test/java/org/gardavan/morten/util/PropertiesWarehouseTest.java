/*
 * A warehouse is built on a nested directory that does not exist yet. It must give empty
 * Properties for a name never stored. A second store under the same name must replace the first
 * completely, so "a" from the first set is gone. A new warehouse on the same path must read the
 * non-ASCII value back, which shows the data is kept on disk.
 */
package org.gardavan.morten.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesWarehouseTest {

    @TempDir
    Path dir;

    @Test
    void storedPropertiesLoadBackAndReplaceEarlierOnes() throws Exception {
        PropertiesWarehouse warehouse = new PropertiesWarehouse(dir.resolve("ware/sub").toString());
        assertTrue(warehouse.loadProperties("node1").isEmpty());

        Properties first = new Properties();
        first.setProperty("a", "1");
        first.setProperty("name", "n1");
        warehouse.storeProperties("node1", first);
        Properties second = new Properties();
        second.setProperty("name", "中文");
        warehouse.storeProperties("node1", second);

        Properties loaded = new PropertiesWarehouse(dir.resolve("ware/sub").toString()).loadProperties("node1");
        assertEquals(second, loaded);
    }
}
