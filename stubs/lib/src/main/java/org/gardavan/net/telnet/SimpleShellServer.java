// Stand-in for the maker's net library: a line-based TCP shell, one thread per session.
package org.gardavan.net.telnet;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class SimpleShellServer
{
    public interface Command
    {
        String getCommandPrompt();

        void execute(String commandName, String args, NetTerminal netTerminal) throws IOException;
    }

    private final Map<String, Command> commands = new ConcurrentSkipListMap<>();

    /** Open sessions by their thread; guarded by this. */
    private final Map<Thread, Socket> sessions = new HashMap<>();

    private ServerSocket serverSocket;

    private Thread acceptThread;

    public void registerCommand(String name, Command command)
    {
        commands.put(name, command);
    }

    public Command unregisterCommand(String name)
    {
        return commands.remove(name);
    }

    public synchronized void start(int port) throws IOException
    {
        if (serverSocket != null) {
            return;
        }
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        try {
            ss.bind(new InetSocketAddress(port));
        }
        catch (IOException e) {
            ss.close();
            throw e;
        }
        serverSocket = ss;
        acceptThread = new Thread(() -> accept(ss), "SimpleShellServer-" + port);
        acceptThread.start();
    }

    /** Closes the listening socket and every session but the caller's, which ends after its command. */
    public void stop() throws InterruptedException
    {
        Thread accepting;
        synchronized (this) {
            if (serverSocket == null) {
                return;
            }
            close(serverSocket);
            serverSocket = null;
            sessions.forEach((thread, socket) -> {
                if (thread != Thread.currentThread()) {
                    close(socket);
                }
            });
            accepting = acceptThread;
        }
        accepting.join();
    }

    private void accept(ServerSocket ss)
    {
        while (true) {
            Socket socket;
            try {
                socket = ss.accept();
            }
            catch (IOException e) {
                return;
            }
            synchronized (this) {
                if (ss.isClosed()) {
                    close(socket);
                    return;
                }
                Thread thread = new Thread(() -> session(ss, socket), "SimpleShellServer-session");
                sessions.put(thread, socket);
                thread.start();
            }
        }
    }

    private void session(ServerSocket ss, Socket socket)
    {
        try (socket) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            NetTerminal terminal = new NetTerminal(socket.getOutputStream());
            String line;
            while (!ss.isClosed() && (line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                int space = line.indexOf(' ');
                String name = space < 0 ? line : line.substring(0, space);
                String args = space < 0 ? "" : line.substring(space + 1).trim();
                Command command = commands.get(name);
                if (command != null) {
                    command.execute(name, args, terminal);
                }
                else {
                    for (Command c : commands.values()) {
                        terminal.writeLine(c.getCommandPrompt());
                    }
                }
            }
        }
        catch (IOException e) {
            // the session is closed
        }
        finally {
            synchronized (this) {
                sessions.remove(Thread.currentThread());
            }
        }
    }

    private static void close(Closeable closeable)
    {
        try {
            closeable.close();
        }
        catch (IOException e) {
        }
    }
}
