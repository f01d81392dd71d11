package pelvono.lang.asm;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

/**
 * FieldVisitor so that we can print out the fields in the class.
 */
public class RiAsmFieldVisitor
    extends FieldVisitor
{
    private EmitHelper emit;

    /**
     * Constructor
     */
    public RiAsmFieldVisitor()
    {
        // ASM4 API level, matching the class and annotation visitors.
        super(Opcodes.ASM4);
        emit = EmitHelper.instance();
    }
    
    /**
     * Visits an annotation of the field.
     */
    public AnnotationVisitor visitAnnotation(String desc, boolean visible)
    {
        emit.indent().descr("ANNOTATION").out(desc).out("visible="+visible).newLine();
        // Field annotations go into the same shared buffer as the enclosing class output.
        return new RiAsmAnnotationVisitor();
    }

    /**
     * Visits a non standard attribute of the field.
     */
    public void visitAttribute(Attribute attr)
    {
        emit.indent().descr("ATTRIBUTE").out(attr).newLine();
    }

    /**
     * Visits the end of the field.
     */
    public void visitEnd() {}
    
} // class RiAsmFieldVisitor
