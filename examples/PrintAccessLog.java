import cn.syvatec.catalina.valves.AmqpAccessLogValve;

/** The consuming side: prints each queued access record on its own line, until stopped. Optional argument: the broker's host. */
public class PrintAccessLog {
    /**
     * Joining the current thread never returns, so the process keeps consuming until it is
     * interrupted or killed.
     */
    public static void main(String[] args) throws InterruptedException {
        if (args.length > 0) {
            new AmqpAccessLogValve().setHost(args[0]);
        }
        AmqpAccessLogValve.receiveAmqp(System.out::println);
        Thread.currentThread().join();
    }
}
