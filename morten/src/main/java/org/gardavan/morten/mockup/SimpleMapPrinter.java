/*
 * Acts as a sink component that prints each map arriving on its input port, inport1, to standard
 * output. It builds its own ContainerContextMockup and has nothing to set up or tear down across
 * initialize, start, stop and destroy.
 */
package org.gardavan.morten.mockup;

import java.util.Map;

import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.node.InputTransparentPort;
import org.gardavan.morten.component.AbstractOutputHandler;

public class SimpleMapPrinter extends AbstractOutputHandler<Map<String, Object>>
{
    public SimpleMapPrinter(String id)
    {
        super(id, new GroupParameter(), new ContainerContextMockup());
        InputTransparentPort inport = new InputTransparentPort("inport1", this);
        inport.setFlowDataListener(
            new InnerFlowDataListener<Map<String, Object>>());
        inputPorts.add(inport);
    }

    @Override
    protected Map<String, Object> innerHandle(Map<String, Object> data)
    {
        System.out.println(data.toString());
        // Yields no result for the handled data, since printing is its whole job.
        return null;
    }

    @Override
    protected void innerStart()
    {

    }

    @Override
    protected void innerStop()
    {

    }

    protected void innerInitialize()
    {

    }

    protected void innerDestroy()
    {

    }
}
