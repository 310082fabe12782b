// Stand-in for the maker's net library: the output side of a shell session.
package org.gardavan.net.telnet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class NetTerminal
{
    private final OutputStream out;

    public NetTerminal(OutputStream out)
    {
        this.out = out;
    }

    public void writeLine(String line) throws IOException
    {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
