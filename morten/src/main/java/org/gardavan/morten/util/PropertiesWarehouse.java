/*
 * Keeps Properties sets as one file per key inside a single directory, which the constructor
 * creates if it is absent. Each key names a file directly under that directory. Loading a key with
 * no file returns an empty set, and storing a key replaces its whole file.
 */
package org.gardavan.morten.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;
import org.gardavan.morten.mortise.PropertiesWareMortise;

public class PropertiesWarehouse implements PropertiesWareMortise
{
    protected String warehousePath;

    public PropertiesWarehouse(String warehousePath) throws IOException
    {
        super();
        Validate.notEmpty(warehousePath, "warehousePath is empty!");
        File warehouseDir = new File(warehousePath);
        if (!warehouseDir.exists())
        {
            FileUtils.forceMkdir(warehouseDir);
        }
        // The canonical path is an absolute path with relative segments resolved, so every key
        // path joins onto the same fixed directory.
        this.warehousePath = warehouseDir.getCanonicalPath();
    }

    @Override
    public Properties loadProperties(String uuid) throws IOException
    {
        Validate.notEmpty(uuid, "uuid is empty!");
        String file = String.format("%s/%s", warehousePath, uuid);
        Properties props = new Properties();
        File propFile = new File(file);
        // A missing file is not an error, so loading a key that was never stored returns an empty
        // set.
        if (!propFile.exists())
        {
            return props;
        }
        // Reads as UTF-8. Unicode escapes written by store are decoded by load either way.
        InputStreamReader inReader = new InputStreamReader(new FileInputStream(file), "utf-8");
        try
        {
            props.load(inReader);
        }
        finally
        {
            inReader.close();
        }
        return props;
    }

    @Override
    public void storeProperties(String uuid, Properties properties) throws IOException
    {
        Validate.notEmpty(uuid, "uuid is empty!");
        String file = String.format("%s/%s", warehousePath, uuid);
        // Opening the stream truncates any existing file, so the new set fully replaces the old
        // one.
        FileOutputStream fos = new FileOutputStream(file);
        try
        {
            // The key is written as the header comment along with a date line, and load skips both
            // comment lines.
            properties.store(fos, uuid);
        }
        finally
        {
            fos.close();
        }
    }
}
