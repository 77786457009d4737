/*
 * Stand-in for the host platform: loggers that write to stderr, with {} placeholders filled in order.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return (fmt, args) -> {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int i = 0;
            int at;
            while (args != null && i < args.length && (at = fmt.indexOf("{}", from)) >= 0) {
                sb.append(fmt, from, at).append(args[i++]);
                from = at + 2;
            }
            sb.append(fmt.substring(from));
            System.err.println("INFO " + type.getSimpleName() + " - " + sb);
        };
    }
}
