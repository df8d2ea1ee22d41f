/*
 * Prints console messages behind a shared on/off flag. initOutput creates the static instance on
 * its first call, and println prints only when that instance exists and its flag is true.
 */
package cn.dralatia.sdk.rpc;

/**
 * 提供了信息输出的功能，singleton化之后方便执行信息的全局输出
 */
public class Output {
    public static Output output;
    private boolean outputFlag;
    private Output(boolean flag) {
        this.outputFlag = flag;
        System.out.println("Dralatia API plain output initialized");
    }

    /**
     * 初始化一个打印信息的类，已初始化时返回已有的实例
     * @param flag 是否输出信息
     * @return 全局的输出实例
     */
    public static Output initOutput(boolean flag) {
        // A later call with a different flag is ignored, so the first flag stays in force.
        if (output == null) {
            output = new Output(flag);
        }
        return output;
    }

    /**
     * 打印信息
     * @param str 打印的内容
     */
    public static void println(String str){
        if (output!=null && output.outputFlag == true){
            System.out.println(str);
        }
    }
}
