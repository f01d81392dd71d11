package pelvono.lang.asm;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;

/**
 * AnnotationVisitor so we can print out the annotations.
 */
public class RiAsmAnnotationVisitor
    extends    AnnotationVisitor
{
    private EmitHelper emit;

    /**
     * Constructor
     */
    public RiAsmAnnotationVisitor()
    {
        // ASM4 API level, matching the other visitors.
        super(Opcodes.ASM4);
        emit = EmitHelper.instance();
    }
    
    /**
     * Visits a primitive value of the annotation.
     */
    public void visit(String name, Object value)
    {
        emit.indent().descr("ANNOTATION").out(name).out(value).newLine();
    }

    /**
     * Visits an enumeration value of the annotation.
     */
    public void visitEnum(String name, String desc, String value)
    {
        emit.indent().descr("ANNOTATION ENUM").out(name).out(desc).out('=').out(value).newLine();
    }

    /**
     * Visits a nested annotation value of the annotation.
     */
    public AnnotationVisitor visitAnnotation(String name, String desc)
    {
        emit.indent().descr(">ANNOTATION").out(name).out(desc).newLine();
        // Nested and array values get new visitors that write into the same shared EmitHelper, so
        // their lines interleave in visit order.
        return new RiAsmAnnotationVisitor();
    }

    /**
     * Visits an array value of the annotation.
     */
    public AnnotationVisitor visitArray(String name) 
    {
        emit.indent().descr("ANNOTATION ARRAY").out(name).newLine();
        return new RiAsmAnnotationVisitor();
    }

    /**
     * Visits the end of the annotation.
     */
    public void visitEnd() {}

} // class RiAsmAnnotationVisitor
