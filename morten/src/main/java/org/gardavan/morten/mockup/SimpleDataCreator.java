/*
 * Acts as a source component that, on its own thread, writes up to dataCount items from a
 * DataCreator to its one output port, sleeping interval milliseconds after each. initialize makes
 * the thread, start runs it, stop clears the running flag so the loop ends after the current
 * sleep, and destroy drops the thread.
 */
package org.gardavan.morten.mockup;

import org.apache.commons.lang3.Validate;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.node.OutputPort;
import org.gardavan.morten.component.AbstractTenonComponent;

public class SimpleDataCreator<T> extends AbstractTenonComponent<T>
    implements Runnable
{
    protected int dataCount;
    protected int interval;
    protected DataCreator<T> dataCreator;
    protected Thread dataThread;
    /**
     * Volatile because stop sets it on a caller's thread while run reads it on the data thread.
     */
    protected volatile boolean running = true;

    public SimpleDataCreator(String id, int dataCount, int intervalMills,
        DataCreator<T> dataCreator)
    {
        // Each instance builds its own ContainerContextMockup, so it shares no registered services
        // with other components.
        super(id, new GroupParameter(), new ContainerContextMockup());
        Validate.isTrue(dataCount > 0, "dataCount is invalid!");
        // At least 1000 ms, so 10 items take at least ten seconds.
        Validate.isTrue(intervalMills >= 1000, "interval is invalid!");
        Validate.notNull(dataCreator, "dataCreator is null!");
        this.dataCount = dataCount;
        this.interval = intervalMills;
        this.dataCreator = dataCreator;
        // The only output port, named outport1, which FlowMockup.then can name as the outport.
        outputPorts.add(new OutputPort("outport1", this));
    }

    @Override
    protected void innerStart()
    {
        dataThread.start();
    }

    @Override
    protected void innerStop()
    {
        running = false;
    }

    protected void innerInitialize()
    {
        // A Thread can be started only once, so a new one is made on each initialize, and the
        // flag that stop or the end of the data cleared is set again. start must follow initialize.
        running = true;
        dataThread = new Thread(this, "DataThread");
    }

    protected void innerDestroy()
    {
        dataThread = null;
    }

    @Override
    public void run()
    {
        // running is checked before each item; with dataCount 3 and no stop, three items go out
        // and the thread still sleeps after the last one.
        for (int i = 0; i < dataCount && running; i++) {
            T data = dataCreator.create();
            write(data);
            try {
                Thread.sleep(interval);
            }
            catch (InterruptedException e) {
                // An interrupt ends the loop early, and the flag is still cleared below.
                break;
            }
        }
        running = false;
        System.out.println("======Has no more data!");
    }

}
