// Stands in for the node's Java contract VM: the part of its JDK's java.lang.reflect.Method that
// the contract framework compiles against. Compile-time only (002_cn's --patch-module); never
// emitted or packaged. At run time stubs/hvm rewrites every getCaller().class_.name read.
package java.lang.reflect;

public final class Method {

    /** The class of the frame that called the current method. */
    public Klass class_;

    /** The frame that called the method which calls getCaller(). */
    public static native Method getCaller();

    public static final class Klass {
        /** Class name with '/' separators, plus one trailing terminator. */
        public byte[] name;
    }
}
