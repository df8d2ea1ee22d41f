// Stands in for the node's Java contract VM: its command line. Deploys one contract and runs
// invoke beans and contract methods against it, printing every result.
package cn.dralatia.stub.hvm;

import java.util.Arrays;

/**
 * Runner CLASSES_DIR_OR_JAR CONTRACT_CLASS [CALL ...]. A CALL is one argument, its words split at
 * blanks: "Bean args..." (an invoke bean, named simply when in the contract's package) or
 * "method args...". Each call is one transaction.
 */
public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Runner <classes dir or jar> <contract class> [\"<Bean|method> [arg ...]\" ...]");
            return;
        }
        Vm vm = new Vm();
        String address = vm.deploy(args[0], args[1]);
        System.out.println("deployed " + args[1] + " at " + address);
        String pkg = args[1].substring(0, args[1].lastIndexOf('.') + 1);
        for (int i = 2; i < args.length; i++) {
            String[] words = args[i].trim().split("\\s+");
            Object[] callArgs = Arrays.copyOfRange(words, 1, words.length);
            Object result;
            try {
                if (Character.isUpperCase(words[0].charAt(0))) {
                    result = vm.invoke(address, null, words[0].contains(".") ? words[0] : pkg + words[0], callArgs);
                } else {
                    result = vm.call(address, null, words[0], callArgs);
                }
            } catch (Exception e) {
                result = "failed: " + e;
            }
            System.out.println(args[i] + " -> " + result);
        }
    }
}
