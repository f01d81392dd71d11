package pelvono.lang.asm;

import java.util.HashMap;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Label;

import pelvono.util.RtByteBuffer;

/**
 * Utility class to help printing things out.
 */
public class EmitHelper
{
    /**
     * The current indent level
     */
    public int _indentLevel = 0;

    /**
     * The output buffer
     */
    public StringBuilder outputBuffer = new StringBuilder();
    
    /**
     * For the next indent, suppress indent at the beginning of the line.
     */
    private boolean _suppressLineNumberIndent = false;
    
    /**
     * Label names for this method.
     */
    private HashMap<Label,String> labelNames = new HashMap<>();

    // column widths for printing
    private final int   _colWidth_LineNumbers = 6;
    private final int   _colWidth_Descriptn   = 20;
    private       int   _colWidth_CodeOffst   = 7;
    
    /**
     * Whether or not to show the linenumber column
     */
    private       boolean _showLineNumbers = true;
    
    /**
     * Whether or not to show the descriptions column
     */
    private       boolean _showDescriptions = true;
    
    /**
     * Whether or not to show code offsets
     */
    private       boolean _showCodeOffsets = false;
    
    /**
     * Whether we are also showing code offets for debugging purposes when we normally
     * wouldn't show them. 
     */
    private       boolean _showCodeOffsetsDebug = false;
    
    /**
     * Whether or not to show short versions of the classnames
     */
    private       boolean _shortClassnames = true;
    
    /**
     * Current code location
     */
    private       int          _currentOffset = 0;
    
    private ClassReader _classReader = null;
    
    /**
     * Singleton: all visitors append to this one buffer and indent state, so only one dump can be
     * built at a time.
     */
    private static EmitHelper _instance = new EmitHelper();
    
    /**
     * Constructor
     */
    private EmitHelper()
    {   
    }

    /**
     * Return the singleton instance
     * @return
     */
    public static EmitHelper instance()
    {
        return _instance;
    }

    /**
     * Clears only the indent and the output. Label names and the pending line-number flag survive,
     * so label numbering continues across resets.
     */
    public void reset()
    {
        _indentLevel = 0;
        outputBuffer.setLength(0);
    }
    
    /**
     * Whether or not to show line numbers.
     * @param b
     */
    public void showLineNumbers(boolean b)
    {
        _showLineNumbers = b;
    }
    
    /**
     * Whether to show description column.
     * @param b
     */
    public void showDescriptions(boolean b)
    {
        _showDescriptions = b;
    }
    
    /**
     * Whether to show short classnames
     * @param b
     */
    public void shortClassnames(boolean b)
    {
        _shortClassnames = b;
    }
    
    /**
     * Set the current code offset.
     * @param offset
     */
    public void setCodeOffset(int offset)
    {
        _currentOffset = offset;
    }
    
    /**
     * Set the classreader.
     * @param classReader
     */
    public void setClassReader(ClassReader classReader)
    {
        _classReader = classReader;
    }
    
    /**
     * Convert the hex string given into a printable one.
     * @param name
     * @return
     */
    public String convertHexNameToString(String name)
    {
        // Each decoded byte becomes one char. For example, "41 42" yields "AB". A blank result
        // returns null.
        byte[] bytes = hexStringToBytes(name);
        StringBuilder sb = new StringBuilder();
        int len = (bytes == null) ? 0 : bytes.length;
        for (int i = 0; i < len; i++)
        {
            sb.append((char)bytes[i]);
        }
        String s = sb.toString().trim();
        if (s.length() == 0) s = null;
        return s;
    }
    
    /**
     * Return the current output.
     * @return
     */
    public String getOutput()
    {
        return outputBuffer.toString();
    }
    
    /**
     * Output a line number prefix
     * @param lineNo
     * @param label
     * @return
     */
    public EmitHelper lineNumber(int lineNo, Label label)
    {
        // Writes the number padded to the 6-character column, for example 42 becomes "42" plus
        // four spaces. The next indent() then skips its margin, so the instruction lands on the
        // same line.
        if (_showLineNumbers)
        {
            String s = Integer.toString(lineNo);
            outputBuffer.append(s).append(spaces(_colWidth_LineNumbers-s.length()));
            _suppressLineNumberIndent = true;
        }
        else
        {
            // With no line-number column, the line number gets its own LINE NUMBER line instead.
            indent();
            descr("LINE NUMBER ");
            out(lineNo);
            out(label);
            newLine();
        }
                
        return this;
    }
    
    /**
     * Output an indent
     * @return
     */
    public EmitHelper indent()
    {
        if (_showLineNumbers)
        {
            // The blank 6-character margin keeps unnumbered lines aligned with numbered ones.
            if (! _suppressLineNumberIndent) outputBuffer.append(spaces(_colWidth_LineNumbers));
            else _suppressLineNumberIndent = false;            
        }
        for (int i = 0; i < _indentLevel; i++)
        {
            outputBuffer.append("   ");
        }
        return this;
    }
    
    /**
     * Output a description prefix
     * @param s
     * @return
     */
    public EmitHelper descr(String s)
    {
        if (_showDescriptions)
        {
            out(s);
            // Pads to 20 characters. Longer descriptions get no padding and push later columns
            // right.
            outputBuffer.append(spaces(_colWidth_Descriptn-s.length()));
        }
        codeOffset();
        return this;
    }
    
    /**
     * Output an opcode.
     * @param opcode
     * @return
     */
    public EmitHelper opcode(int opcode)
    {
        outputBuffer.append(JvmBytecodes.asString((byte)opcode)).append(' ');
        return this;
    }
    
    /**
     * Output a classname.
     * @param classnames
     * @return
     */
    public EmitHelper classname(Object classnames)
    {
        String name = classnames == null ? "" : classnames.toString();
        if (_shortClassnames)
        {
            // Splits on ';' outside quotes and keeps the part after the last '/', each part
            // preceded by a comma. For example, "Ljava/lang/String;I" prints ",String,I". A
            // trailing ';' leaves a null slot, printed as empty.
            String[] sa = toArray(name,';');
            int salen = sa.length;
            for (int i = 0; i < salen; i++)
            {
               String s = sa[i] == null ? "" : sa[i];
               int pos = s.lastIndexOf('/');
               // A name ending in '/' is kept whole.
               if (pos >= 0 && pos < s.length()-1) s = s.substring(pos+1);
               outputBuffer.append(',');
               outputBuffer.append(s);
            }
        }
        else outputBuffer.append(name);
        outputBuffer.append(' ');
        return this;
    }
    
    /**
     * Output a label.
     * @param label
     * @return
     */
    public EmitHelper out(Label label)
    {
        String name = declareLabel(label);
        outputBuffer.append(name);
        
        String offset;
        // Only labels whose offset can be read get an offset suffix.
        try
        {
            // The first time that we do this will be before the label is initialized and will
            // throw an error. As a workaround, we print the label offset if it is initialized, 
            // but don't if it is not.
            offset = Integer.toString(label.getOffset());
        }
        catch (Exception e)
        {
            offset = null;
        }
        if (offset != null) outputBuffer.append("(offset=").append(offset).append(')');
        
        outputBuffer.append(' ');
        return this;
    }
    
    /**
     * Output an attribute
     * @param attr
     * @return
     */
    public EmitHelper out(Attribute attr)
    {
        // For now just toString it.
        out((Object) attr);
        if (attr.isCodeAttribute()) out("<code attr>"); else out("<not code attr>");
        return this;
    }
    
    /**
     * Output a list of ints.
     * @param ints
     * @return
     */
    public EmitHelper out(int[] ints)
    {
        int len = ints == null ? 0 : ints.length;
        outputBuffer.append('{');
        for (int i = 0; i < len; i++)
        {
            if (i != 0) outputBuffer.append(", ");
            outputBuffer.append(ints[i]);
        }
        outputBuffer.append("} ");
        return this;
    }
    
    /**
     * Output list of objects
     * @param objects
     * @return
     */
    public EmitHelper out(Object[] objects)
    {
        int len = objects == null ? 0 : objects.length;
        outputBuffer.append('{');
        for (int i = 0; i < len; i++)
        {
            if (i != 0) outputBuffer.append(", ");
            outputBuffer.append(objects[i]);
        }
        outputBuffer.append("} ");
        return this;
    }
    
    /**
     * Output an object
     * @param ob
     * @return
     */
    public EmitHelper out(Object ob)
    {
        outputBuffer.append(ob).append(' ');
        return this;
    }
    
    /**
     * Output a char
     * @param ch
     * @return
     */
    public EmitHelper out(char ch)
    {
        outputBuffer.append(ch).append(' ');
        return this;
    }
    
    /**
     * Output an int.
     * @param i
     * @return
     */
    public EmitHelper out(int i)
    {
        outputBuffer.append(i).append(' ');
        return this;
    }
    
    /**
     * A new line.
     * @return
     */
    public EmitHelper newLine()
    {
        outputBuffer.append("\n");
        return this;
    }
    
    /**
     * Output the code offset if setting on.
     * @return
     */
    private EmitHelper codeOffset()
    {
        if (_showCodeOffsets)
        {
            // currently not implemented.
        }
        return this;
    }
    
    /**
     * Return a label name for the given label
     * @param label
     * @return
     */
    private String declareLabel(Label label)
    {
        // Names are assigned in order of first sight, such as "LABEL 0" and then "LABEL 1".
        // reset() never clears them.
        String name = labelNames.get(label);
        if (name == null)
        {
            name = new StringBuilder("LABEL ").append(labelNames.size()).toString();
            labelNames.put(label,name);
        }
        return name;
    }
    
    /**
     * Return the name for the given label or null if it doesn't have one
     * @param l
     * @return
     */
    private String getNameForLabel(Label l)
    {
        return labelNames.get(l);
    }

    /**
     * Return the given number of spaces.
     * @param len
     * @return
     */
    private static String spaces(int len)
    {
        // Sizes up to 10 come from constants. Larger sizes use blocks of ten plus the remainder,
        // so 23 becomes two blocks plus 3.
        if (len <= 0) return "";
        switch (len)
        {
            case 1 : return " ";
            case 2 : return "  ";
            case 3 : return "   ";
            case 4 : return "    ";
            case 5 : return "     ";
            case 6 : return "      ";
            case 7 : return "       ";
            case 8 : return "        ";
            case 9 : return "         ";
            case 10: return "          ";
        }
        StringBuffer sb = new StringBuffer(len);
        int len10 = len/10;
        for (int i = 0; i < len10; i++) sb.append("          ");
        sb.append(spaces(len-(len10*10)));
        return sb.toString();
    }
    
    /**
     * Decode a hex string and return the resulting bytes.
     * Tokens can consist of hex digits and separators.
     * @param s
     */
    private static byte[] hexStringToBytes(String s)
    {
        // Two hex digits make a byte, and a non-hex character ends a field early. "4 1A" yields
        // 0x04, 0x1A. "123" yields 0x12, 0x03. Repeated separators add nothing because val is
        // already -1.
        if (s == null) return null;
        RtByteBuffer bb = new RtByteBuffer();
        int  val = -1;
        boolean indigit = false;
        int  digitCnt = 0;
        int  slen = s.length();
        for (int spos = 0; spos < slen; spos++)
        {
            char c = s.charAt(spos);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))
            {
                // It is a digit
                if (! indigit)
                {
                    // Starting new field
                    indigit  = true;
                    val      = 0;
                    digitCnt = 0;
                }
                digitCnt++;
                val *= 16;
                if      (c >= 'A' && c <= 'F') val += (c - 'A')+10;
                else if (c >= 'a' && c <= 'f') val += (c - 'a')+10;
                else                           val += (c - '0');
                if (digitCnt >= 2)
                {
                    // End of the field.
                    indigit = false;
                    if (val >= 0) bb.append((byte)(val & 0xFF));
                    val = -1;
                }
            }
            else
            {
                // Separator, marks the end of the field
                indigit = false;
                if (val >= 0) bb.append((byte)(val & 0xFF));
                val = -1;
            }
        }

        // Add in the last substring if any
        if (val >= 0) bb.append((byte)(val & 0xFF));
        return bb.toBytes();
    }

    /**
     * Convert a string into an array of strings separated by the given
     * separator.  Double-quotes ('\"') are treated specially.
     * Any separator characters inside quotes are considered NORMAL characters.
     * @param s
     * @param sepBy The separator character
     * @return An array of strings, empty if the string is null or empty.
     */
    private static final String[] toArray(String s, char sepBy)
    {
        
        // Quotes toggle a quoted mode and are dropped; separators inside quotes stay in the text.
        // The field count is the number of separators outside quotes plus one. A trailing
        // separator leaves the last slot null.
        if (s == null) { return new String[0]; }
        
        final int     strLen = s.length();
        if (strLen == 0) { return new String[0]; }

        // Count the # of strings
        int  fieldCnt = 0;
        boolean inQuotes = false;
        for (int i = 0; i < strLen; i++)
        {
            char ch = s.charAt(i);
            if (ch == '\"')
            {
                inQuotes = ! inQuotes;
            }
            else if (!inQuotes && ch == sepBy)
            {
                // Treating this as a separator
                fieldCnt++;
            }
        }
        fieldCnt++;

        // Create a string array to be returned.
        String[] outArray = new String[fieldCnt];

        // Tokenize the string
        int    currentLoc = 0;
        int    whichString = 0;
        int    i       = 0;
        boolean  done    = false;
        inQuotes = false;

        do  // Again thru the characters in the string
        {
            boolean loopDone = false;
            StringBuffer sb = new StringBuffer();
            
            // Reads at least one character, which is valid because an empty string returned
            // earlier.
            do // A FIELD
            {
                char ch = s.charAt(i);
                if (ch == '\"')
                {
                    inQuotes = ! inQuotes;
                }
                else if (inQuotes)
                {
                    sb.append(ch);
                }
                else if (ch == sepBy)
                {
                    // We reached the end of the field
                    loopDone = true;
                }
                else
                {
                    // Add it to the string buffer
                    sb.append(ch);
                }
                
                i++;
                if (i >= strLen)
                {
                    loopDone = true;
                    done = true;
                }
            } while (! loopDone);
            
            // Add and return the next string
            outArray[whichString++] = sb.toString();
            
        } while (! done);

        // Return the strings
        return outArray;
    }
    
} // class EmitHelper
