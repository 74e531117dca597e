package cn.synoza.common;

/**
 * A command started by bin/oos. main is the launcher: its first argument is the class to start,
 * the rest go to that class's exec (a Program) or main. The JVM exits when the command returns,
 * since the metadata layer keeps non-daemon timers running.
 */
public interface Program {
    String usage();

    void exec(String[] args) throws Exception;

    static void main(String[] args) throws Exception {
        String[] rest = java.util.Arrays.copyOfRange(args, 1, args.length);
        Class<?> c = Class.forName(args[0]);
        if (!Program.class.isAssignableFrom(c)) {
            c.getMethod("main", String[].class).invoke(null, (Object) rest);
            System.exit(0);
        }
        Program p = (Program) c.getDeclaredConstructor().newInstance();
        try {
            p.exec(rest);
        } catch (Exception e) {
            e.printStackTrace();
            if (p.usage() != null)
                System.err.println(p.usage());
            System.exit(1);
        }
        System.exit(0);
    }
}
