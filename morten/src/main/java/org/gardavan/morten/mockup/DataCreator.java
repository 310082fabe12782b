/*
 * Supplies one new data item per call for SimpleDataCreator.
 */
package org.gardavan.morten.mockup;

public interface DataCreator<T>
{
    T create();
}
