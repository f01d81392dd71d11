/*
 * Prints a text outline of a class while ASM walks it, appending the header, source, outer and
 * inner class, annotation, attribute, field and method lines to the EmitHelper singleton's buffer.
 * The annotation, field and method visits return new RiAsm visitors that append to that same
 * buffer, so the text follows the visiting order and accumulates until EmitHelper.reset is called.
 */
package pelvono.lang.asm;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class RiAsmClassVisitor
    extends ClassVisitor
{
    private EmitHelper emit;

    public RiAsmClassVisitor()
    {
        // Registers with the ASM4 API level.
        super(Opcodes.ASM4);
        this.emit = EmitHelper.instance();
    }

    /**
     * Visits the header of the class.
     */
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
    {
        // The class name is printed in full, but superName goes through classname, which in short
        // mode keeps the text after the last '/' and adds a comma: java/lang/Object prints as
        // ",Object".
        emit.indent().descr("CLASS") .out(name).out("extends").classname(superName);
        int len = interfaces == null ? 0 : interfaces.length;
        if (len > 0)
        {
            emit.out("implements");
            for (int i = 0; i < len; i++)
             emit.out(interfaces[i]);
        }
        emit.newLine();
    }
    
    /**
     * Visits the source of the class.
     */
    public void visitSource(String source, String debug)
    {
        emit.indent().descr("SOURCE").out(source).newLine();
    }

    /**
     * Visits the enclosing class of the class.
     */
    public void visitOuterClass(String owner, String name, String desc)
    {
        emit.indent().descr("OUTERCLASS");
        if (owner != null) emit.out("Owner="+owner);
        if (name != null) emit.out("Method="+name);
        if (desc != null) emit.classname(desc);
        emit.newLine();
    }

    /**
     * Visits an annotation of the class.
     */
    public AnnotationVisitor visitAnnotation(String desc, boolean visible)
    {
        emit.indent().descr("ANNOTATION").out(desc).out("visible="+visible).newLine();
        return new RiAsmAnnotationVisitor();
    }

    /**
     * Visits a non standard attribute of the class.
     */
    public void visitAttribute(Attribute attr)
    {
        emit.indent().descr("ATTRIBUTE").out(attr).newLine();
    }

    /**
     * Visits information about an inner class.
     */
    public void visitInnerClass(String name, String outerName, String innerName, int access)
    {
        emit.indent().descr("INNERCLASS").out(name);
        if (outerName != null) emit.out("OuterName="+outerName);
        if (innerName != null) emit.out("InnerName="+innerName);
        emit.out("access="+access).newLine();
    }

    /**
     * Visits a field of the class.
     */
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value)
    {
        // value is the field's constant initial value when it has one, otherwise null, which
        // prints as "name=null".
        emit.indent().descr("FIELD").out(name + "=" + value).out(" Type=" + desc).out("access="+access).newLine();
        return new RiAsmFieldVisitor();
    }

    /**
     * Visits a method of the class.
     */
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
    {
        // Each method starts after a blank line, and its descriptor is shortened piece by piece at
        // ';': (Ljava/lang/String;)V prints as ",String,)V".
        emit.newLine().indent().descr("METHOD").out(name).classname(desc);
        if (exceptions != null && exceptions.length > 0)
        {
            emit.out("throws");
            emit.out(exceptions);
        }
        emit.out("access="+access).newLine();
        return new RiAsmMethodVisitor();
    }

    /**
     * Visits the end of the class.
     */
    public void visitEnd()
    {
    }
    
} // class RiAsmClassVisitor
