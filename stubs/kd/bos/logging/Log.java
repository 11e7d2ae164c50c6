// Stand-in for the platform class kd.bos.logging.Log: writes to standard error with {} filled in.
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void warn(String message, Object... args) {
        write("WARN", message, args);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    /**
     * Each {} takes the next argument; a throwable left over is written after the message.
     */
    private void write(String level, String message, Object[] args) {
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(" - ");
        int next = 0;
        int from = 0;
        for (int at = message.indexOf("{}"); at >= 0 && next < args.length; at = message.indexOf("{}", from)) {
            sb.append(message, from, at).append(args[next++]);
            from = at + 2;
        }
        sb.append(message.substring(from));
        if (next < args.length && args[args.length - 1] instanceof Throwable) {
            sb.append(' ').append(args[args.length - 1]);
        }
        System.err.println(sb);
    }
}
